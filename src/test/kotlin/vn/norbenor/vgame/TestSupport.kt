package vn.norbenor.vgame

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.norbenor.vgame.stubs.Launcher
import vn.norbenor.vgame.stubs.StubServer
import java.time.Duration

/** Each test gets a fresh host, a running server stand-in and no leftover singleton state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var app: Application
    lateinit var server: StubServer

    @Before
    fun startHost() {
        // Robolectric keeps static state between tests; these singletons hold the last test's
        // database and game state.
        WordPairRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as WordPairRepository?)?.close()
            set(null, null)
        }
        mapOf("repo" to null, "state" to GameState(), "currentSessionId" to null, "cachedKeyword" to null).forEach { (name, value) ->
            StateBus::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        app = Launcher.prepareHost()
        server = StubServer()
        System.setProperty("vgame.server", server.url)
    }

    @After
    fun stopHost() {
        // Syncs run one at a time; this one starts after any the test left queued.
        var drained = false
        SyncManager.sync(app) { drained = true }
        waitFor("queued syncs") { drained }
        OverlayService.stopIfRunning(app)
        System.clearProperty("vgame.server")
        server.close()
    }

    /** Runs the main looper until cond holds, giving background threads time to answer. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Waits until the app starts another activity, then follows it as the launcher would. */
    fun nextActivity(from: Activity): Activity {
        waitFor("an activity to start") { shadowOf(app).peekNextStartedActivity() != null }
        return Launcher.follow(from)
    }

    /** Moves the main looper's clock on, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** An account on the server and its session on this device. */
    fun signIn(access: String = "WHITELISTED", isManager: Boolean = false, phone: String = "0912345678"): StubServer.Account {
        val account = StubServer.Account(phone, "nguoi_choi_1", "matkhau1", "", "", access, isManager = isManager)
        server.accounts[phone] = account
        server.tokens["token-$phone"] = phone
        AccountManager.saveSession(app, phone, account.nickname, "token-$phone", access, null, false, isManager)
        return account
    }

    /** MainActivity opened from the launcher, on the given tab, with its fragment's view. */
    fun openTab(position: Int): Pair<MainActivity, android.view.View> {
        val main = Launcher.launch(app) as MainActivity
        main.selectTab(position)
        waitFor("tab $position") { main.supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        return main to main.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    fun <T : android.view.View> Activity.view(id: Int): T = findViewById(id)

    val Activity.pager: ViewPager2 get() = findViewById(R.id.viewPager)
}
