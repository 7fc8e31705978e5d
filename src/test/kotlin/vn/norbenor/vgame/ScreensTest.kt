/*
 * Opens the app's screens through Launcher with their real layouts and checks what each one shows
 * and does. Most tests sign in first through AppTestBase.signIn and then open MainActivity or one
 * of its tabs by index with openTab. advance and waitFor let queued or background work finish
 * before the asserts. The screens covered are the phone step, the main tabs and back handling, the
 * permission guide, history, chat, the admin console and the local AI settings.
 */
package vn.norbenor.vgame

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.norbenor.vgame.stubs.Launcher

/** Start, the main screen and the first commit's own screens, through their real layouts. */
class ScreensTest : AppTestBase() {

    @Test
    fun launcherWithoutSessionLandsOnPhoneStep() {
        // The launcher entry is the OrangeIconAlias activity alias, not an activity class.
        assertEquals("${app.packageName}.OrangeIconAlias", Launcher.launcherEntry(app).className)
        val auth = Launcher.launch(app)
        // With no session, launching lands on AuthActivity, where only the phone card shows and
        // the login, register and waiting cards are hidden.
        assertTrue(auth is AuthActivity)
        assertEquals(View.VISIBLE, auth.view<View>(R.id.phoneCard).visibility)
        listOf(R.id.loginCard, R.id.registerCard, R.id.waitingCard).forEach {
            assertEquals(View.GONE, auth.view<View>(it).visibility)
        }
    }

    @Test
    fun usableSessionOpensSevenTabsAndEightOnceManager() {
        val account = signIn()
        val main = Launcher.launch(app) as MainActivity
        val tabs = main.view<TabLayout>(R.id.tabLayout)
        assertEquals(7, tabs.tabCount)
        assertEquals("Cá nhân", tabs.getTabAt(6)!!.text)

        // An admin makes the account a manager; the next sync's status refresh brings the flag.
        account.isManager = true
        // scheduleQuickSync queues one sync; its refreshStatus step saves isManager, which adds
        // the manager tab at index 6 and moves the personal tab to 7.
        SyncManager.scheduleQuickSync(main)
        waitFor("manager tabs") { tabs.tabCount == 8 }
        assertEquals("Quản lý thành viên", tabs.getTabAt(6)!!.text)
        assertEquals("Cá nhân", tabs.getTabAt(7)!!.text)
    }

    @Test
    fun titleFollowsTabAndBackGoesHomeThenLeavesOnSecondPress() {
        signIn()
        val (main, _) = openTab(MainActivity.TAB_HISTORY)
        assertEquals("Lịch sử", main.view<TextView>(R.id.tvToolbarTitle).text)

        // The first press goes from history back to TAB_SETTINGS; from there one press is
        // swallowed and only the next one finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(MainActivity.TAB_SETTINGS, main.pager.currentItem)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(!main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun permissionGuideOpensForNewAccountAndSetsFlagWhenDone() {
        signIn()
        val main = Launcher.launch(app)
        // The clock moves 300 ms before the started activity is read, so the guide has opened by
        // then.
        advance(300)
        val guide = Launcher.follow(main)
        assertTrue(guide is PermissionGuideActivity)
        assertEquals("BƯỚC 1 / 5", guide.view<TextView>(R.id.tvGuideStep).text)
        // Four Next clicks take step 1 to step 5, where the button turns into the finish button
        // and the action button is hidden; the fifth click closes the guide and stores
        // normal_guide_seen.
        repeat(4) { guide.view<View>(R.id.btnGuideNext).performClick() }
        assertEquals("Hoàn tất", guide.view<MaterialButton>(R.id.btnGuideNext).text)
        assertEquals(View.GONE, guide.view<View>(R.id.btnGuideAction).visibility)
        guide.view<View>(R.id.btnGuideNext).performClick()
        assertTrue(guide.isFinishing)
        assertTrue(app.getSharedPreferences("vgame_onboarding", Context.MODE_PRIVATE).getBoolean("normal_guide_seen", false))
    }

    @Test
    fun historyListsRoundsAndDeletesOneThenAll() {
        signIn()
        val repo = WordPairRepository.getInstance(app)
        repo.saveSession("101", "bánh mì", "bánh bao")
        // A round with a null pair word is still listed, so two rounds are expected.
        repo.saveSession("102", "cà phê", null)
        val (_, tab) = openTab(MainActivity.TAB_HISTORY)
        val list = tab.findViewById<RecyclerView>(R.id.rvHistory)
        waitFor("two rounds") { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        assertEquals("2 ván", tab.findViewById<TextView>(R.id.tvHistoryCount).text.toString())

        // The first row is deleted alone, then the clear button empties what is left, so the
        // repository count ends at 0.
        list.getChildAt(0).findViewById<View>(R.id.btnDeleteHistory).performClick()
        waitFor("one round") { list.adapter!!.itemCount == 1 }
        tab.findViewById<View>(R.id.btnClearHistory).performClick()
        waitFor("no rounds") { tab.findViewById<View>(R.id.tvHistoryEmpty).visibility == View.VISIBLE }
        assertEquals(0, repo.countSessions())
    }

    @Test
    fun chatSendsToAdminGetsReplyAndKeepsHistory() {
        signIn()
        val (_, tab) = openTab(MainActivity.TAB_CHAT)
        tab.findViewById<View>(R.id.btnTabChannelAdmin).performClick()
        tab.findViewById<EditText>(R.id.etTabChatMessage).setText("Cho mình kích hoạt với")
        tab.findViewById<View>(R.id.btnTabSendMessage).performClick()
        val messages = tab.findViewById<LinearLayout>(R.id.layoutTabChatMessages)
        val before = messages.childCount
        // The child count is taken after sending, so the one extra child after 1000 ms is the
        // reply, and both texts end up in the saved history.
        advance(1000)
        assertEquals(before + 1, messages.childCount)
        val saved = app.getSharedPreferences("vgame_community_chat", Context.MODE_PRIVATE).getString("chat_history_v2", "")!!
        assertTrue(saved.contains("Cho mình kích hoạt với") && saved.contains("Admin đã nhận được tin nhắn"))
    }

    @Test
    fun adminConsoleLocksAndUnlocksMember() {
        signIn(isManager = true)
        val (_, tab) = openTab(6)
        val users = tab.findViewById<LinearLayout>(R.id.layoutAdminTabUsersList)
        // The button is reached by position: row 1 of the user list, its child 2, then that
        // child's child 1.
        fun lockButton() = ((users.getChildAt(1) as LinearLayout).getChildAt(2) as LinearLayout).getChildAt(1) as MaterialButton
        assertEquals("🔒 Khóa tài khoản", lockButton().text)
        lockButton().performClick()
        assertEquals("🔓 Mở khóa", lockButton().text)
    }

    @Test
    fun aiSettingsSaveClearAndReload() {
        signIn()
        val (_, tab) = openTab(MainActivity.TAB_BUBBLE)
        // The key's surrounding spaces are trimmed on save, and an empty prompt loads back as
        // DEFAULT_PROMPT; clearing empties the key but keeps the model and the prompt.
        tab.findViewById<EditText>(R.id.etLocalGroqKey).setText(" gsk_123 ")
        tab.findViewById<EditText>(R.id.etLocalAiModel).setText("llama-3.3-70b")
        tab.findViewById<EditText>(R.id.etLocalAiPrompt).setText("")
        tab.findViewById<View>(R.id.btnSaveLocalAi).performClick()
        assertEquals(LocalAiConfig.Config("gsk_123", "", "llama-3.3-70b", LocalAiConfig.DEFAULT_PROMPT), LocalAiConfig.load(app))

        tab.findViewById<View>(R.id.btnClearLocalAi).performClick()
        assertEquals(LocalAiConfig.Config("", "", "llama-3.3-70b", LocalAiConfig.DEFAULT_PROMPT), LocalAiConfig.load(app))
        assertEquals("", tab.findViewById<EditText>(R.id.etLocalGroqKey).text.toString())
    }
}
