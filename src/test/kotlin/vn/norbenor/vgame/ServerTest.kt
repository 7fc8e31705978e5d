package vn.norbenor.vgame

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import vn.norbenor.vgame.stubs.Launcher
import vn.norbenor.vgame.stubs.StubServer
import java.time.Instant

/** The screens and the sync worker against the server stand-in. */
class ServerTest : AppTestBase() {

    private fun AuthActivity.submitPhone(phone: String) {
        view<EditText>(R.id.etPhone).setText(phone)
        view<View>(R.id.btnPhoneContinue).performClick()
    }

    @Test
    fun phoneCheckGoesToRegisterOrLoginAndShowsWhenServerIsUnreachable() {
        server.accounts["0987654321"] = StubServer.Account("0987654321", "da_co_tai_khoan", "matkhau1", "", "")
        val auth = Launcher.launch(app) as AuthActivity
        auth.submitPhone("0912345678")
        waitFor("register card") { auth.view<View>(R.id.registerCard).visibility == View.VISIBLE }

        auth.view<View>(R.id.tvChangePhoneFromRegister).performClick()
        auth.submitPhone("0987654321")
        waitFor("login card") { auth.view<View>(R.id.loginCard).visibility == View.VISIBLE }
        assertEquals("da_co_tai_khoan", auth.view<TextView>(R.id.tvLoginNickname).text.toString())
        assertEquals("D", auth.view<TextView>(R.id.tvLoginAvatar).text.toString())

        auth.view<View>(R.id.tvChangePhoneFromLogin).performClick()
        server.close()
        auth.submitPhone("0912345678")
        waitFor("error banner") { auth.view<View>(R.id.errorBannerPhone).visibility == View.VISIBLE }
        assertEquals("Không kết nối được máy chủ, vui lòng thử lại.", auth.view<TextView>(R.id.tvAuthErrorPhone).text.toString())
        assertEquals(View.VISIBLE, auth.view<View>(R.id.phoneCard).visibility)
    }

    @Test
    fun registerCreatesPendingAccountAndShowsWaitingCard() {
        val auth = Launcher.launch(app) as AuthActivity
        auth.submitPhone("0912345678")
        waitFor("register card") { auth.view<View>(R.id.registerCard).visibility == View.VISIBLE }
        auth.view<EditText>(R.id.etNickname).setText("nguoi_choi_moi")
        auth.view<EditText>(R.id.etRegisterPassword).setText("matkhau1")
        auth.view<EditText>(R.id.etRegisterPasswordConfirm).setText("matkhau1")
        auth.view<View>(R.id.btnRegisterSubmit).performClick()

        waitFor("waiting card") { auth.view<View>(R.id.waitingCard).visibility == View.VISIBLE }
        assertEquals("Đang chờ admin kích hoạt", auth.view<TextView>(R.id.tvWaitingTitle).text.toString())
        val account = server.accounts.getValue("0912345678")
        assertEquals("PENDING", account.access)
        assertEquals(DeviceIdentity.deviceId(app), account.deviceId)
    }

    @Test
    fun loginRefusesWrongPasswordThenOpensMainScreen() {
        server.accounts["0912345678"] = StubServer.Account("0912345678", "nguoi_choi_1", "matkhau1", "", "", access = "WHITELISTED")
        val auth = Launcher.launch(app) as AuthActivity
        auth.submitPhone("0912345678")
        waitFor("login card") { auth.view<View>(R.id.loginCard).visibility == View.VISIBLE }

        auth.view<EditText>(R.id.etLoginPassword).setText("saimatkhau")
        auth.view<View>(R.id.btnLoginSubmit).performClick()
        waitFor("error") { auth.view<View>(R.id.errorBannerLogin).visibility == View.VISIBLE }
        assertEquals("Sai mật khẩu, vui lòng thử lại.", auth.view<TextView>(R.id.tvAuthErrorLogin).text.toString())

        auth.view<EditText>(R.id.etLoginPassword).setText("matkhau1")
        auth.view<View>(R.id.btnLoginSubmit).performClick()
        assertTrue(nextActivity(auth) is MainActivity)
    }

    @Test
    fun waitingCardRefreshOpensMainOnceAdminWhitelists() {
        val account = signIn(access = "PENDING")
        val auth = Launcher.launch(app) as AuthActivity
        assertEquals(View.VISIBLE, auth.view<View>(R.id.waitingCard).visibility)

        account.access = "WHITELISTED"
        auth.view<View>(R.id.btnWaitingRefresh).performClick()
        assertTrue(nextActivity(auth) is MainActivity)
    }

    @Test
    fun notificationsShowBadgeAndSystemNotificationsAndAreMarkedRead() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        listOf("Bảo trì" to "WARNING", "Chào mừng" to "INFO").forEach { (title, severity) ->
            server.notices += StubServer.Notice(server.nextId(), "0912345678", title, "Nội dung $title", severity)
        }
        val main = Launcher.launch(app)
        val badge = main.view<TextView>(R.id.badgeToolbarNotify)
        waitFor("badge") { badge.visibility == View.VISIBLE }
        assertEquals("2", badge.text.toString())
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        main.view<View>(R.id.btnToolbarNotify).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        assertEquals("2 thông báo chưa đọc", popup.findViewById<TextView>(R.id.notification_dialog_subtitle).text.toString())
        popup.findViewById<View>(R.id.btnNotificationRead).performClick()
        assertEquals(View.GONE, badge.visibility)
        waitFor("read on server") { server.notices.all { it.read } }
        assertTrue("0912345678:app_opened" in server.reports)
    }

    @Test
    fun syncWorkerPushesPairAndRoundAndPullsOthersPairsAndRemovals() {
        signIn()
        val repo = WordPairRepository.getInstance(app)
        repo.addPair("con mèo", "con chó")
        repo.saveSession("201", "con mèo", "con chó", "[]")
        val others = StubServer.Pair(server.nextId(), "biển", "hồ", null, "0900000009", server.now())
        val removed = StubServer.Pair(server.nextId(), "núi", "đồi", null, "0900000009", server.now())
        server.pairs += listOf(others, removed)
        fun runWorker(): WorkInfo.State {
            val request = OneTimeWorkRequest.from(SyncWorker::class.java)
            WorkManager.getInstance(app).enqueue(request)
            var state = WorkInfo.State.ENQUEUED
            waitFor("worker") { WorkManager.getInstance(app).getWorkInfoById(request.id).get().state.also { state = it }.isFinished }
            return state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertNotNull(server.pairs.single { it.civilianWord == "con chó" && it.pushedBy == "0912345678" })
        assertEquals("201", server.rounds.single().body.getString("roomId"))
        assertTrue(repo.getAllPairs("biển").single().remoteId == others.id)

        removed.removed = true
        removed.updatedAt = server.now()
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertTrue(repo.getAllPairs("núi").isEmpty())
        assertTrue(repo.getUnpushedSessions().isEmpty())
        assertEquals(1, server.rounds.size)
    }

    @Test
    fun syncOfAccountBlockedOnServerStoresAccessAndOpensAuth() {
        signIn().access = "BLACKLISTED"
        assertTrue(SyncManager.syncBlocking(app) is SyncManager.SyncResult.Failure)
        assertEquals("BLACKLISTED", AccountManager.access(app))
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun workerPostsNoticesEvenWhenTheSyncIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn().apply { access = "TRIAL"; expiresAt = Instant.now().minusSeconds(3600).toString() }
        server.notices += StubServer.Notice(server.nextId(), "0912345678", "Gia hạn", "Liên hệ admin để gia hạn", "WARNING")
        val request = OneTimeWorkRequest.from(SyncWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        waitFor("retry") { WorkManager.getInstance(app).getWorkInfoById(request.id).get().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Gia hạn", posted.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun liveStatusAndRoundReportReachServer() {
        signIn()
        StateBus.update(app, GameState(roomId = "301", keyword = "cà phê", inRoom = true, players = listOf(PlayerSeat(1, "an"), PlayerSeat(2, "binh"))))
        waitFor("live status") { server.liveStatus["0912345678"] != null }
        val live = server.liveStatus.getValue("0912345678")
        assertEquals("301", live.getString("roomId"))
        assertEquals("cà phê", live.getString("keyword"))
        assertEquals("binh", (live.get("players") as JSONArray).getJSONObject(1).getString("name"))

        StateBus.update(app, GameState(roomId = "301", inRoom = true, endGamePair = true, spyWord = "trà", civilianWord = "cà phê"))
        waitFor("round report") { "0912345678:round_ended" in server.reports }
    }

    @Test
    fun outdatedVersionEndsSessionAndShowsUpdateDialog() {
        signIn()
        server.minVersion = 2
        val main = Launcher.launch(app)
        waitFor("logged out") { !AccountManager.isLoggedIn(app) }
        assertTrue(Launcher.follow(main) is AuthActivity)
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("🔓 Cần cập nhật phiên bản", shadowOf(dialog).title.toString())
    }
}
