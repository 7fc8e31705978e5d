package vn.norbenor.vgame

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import vn.norbenor.vgame.stubs.Launcher
import vn.norbenor.vgame.stubs.StubServer

/** The tab screens MainActivity creates, appearance and the update dialog. */
class TabsTest : AppTestBase() {

    @Test
    fun homeShowsKeywordLiveOpensAccountAndSwitchesColour() {
        signIn()
        app.getSharedPreferences("vgame_state", Context.MODE_PRIVATE).edit().putString("last_keyword", "bánh mì").apply()
        val (main, home) = openTab(MainActivity.TAB_SETTINGS)
        val keyword = home.findViewById<TextView>(R.id.tvLiveKeyword)
        assertEquals("Từ khoá: bánh mì", keyword.text.toString())
        StateBus.update(app, GameState(roomId = "12", keyword = "xe đạp", inRoom = true))
        waitFor("live keyword") { keyword.text.toString() == "Từ khoá: xe đạp · Phòng 12" }

        home.findViewById<android.view.View>(R.id.themeBlue).performClick()
        assertEquals("${app.packageName}.BlueIconAlias", Launcher.launcherEntry(app).className)
        assertEquals(LauncherIconManager.Icon.BLUE, LauncherIconManager.current(app))

        home.findViewById<TextView>(R.id.tvStatus).performClick()
        assertEquals(6, main.pager.currentItem)
    }

    @Test
    fun bubbleSwitchesWriteWhatTheAccessibilityServiceReads() {
        signIn()
        val (_, tab) = openTab(MainActivity.TAB_BUBBLE)
        val overlay = tab.findViewById<CompoundButton>(R.id.switchOverlay)
        val cultivation = tab.findViewById<CompoundButton>(R.id.switchCultivationBubble)
        assertTrue(overlay.isChecked)
        assertFalse(cultivation.isChecked)
        overlay.performClick()
        cultivation.performClick()
        assertFalse(app.getSharedPreferences("vgame_prefs", Context.MODE_PRIVATE).getBoolean("overlay_enabled", true))
        assertTrue(app.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE).getBoolean("cultivation_bubble_enabled", false))
    }

    @Test
    fun pairsTableFiltersCountsDeletesAndSyncs() {
        signIn()
        val (_, tab) = openTab(MainActivity.TAB_PAIRS)
        val rows = tab.findViewById<RecyclerView>(R.id.rvPairs)
        val stats = tab.findViewById<TextView>(R.id.tvSearchStats)
        waitFor("seed pairs") { stats.text.toString() == "5 cặp" }

        tab.findViewById<EditText>(R.id.etSearch).setText("xe")
        waitFor("filtered") { stats.text.toString() == "1 / 5 cặp" && rows.childCount == 1 }
        assertEquals("xe máy", rows.getChildAt(0).findViewById<TextView>(R.id.tvCivilianWord).text.toString())
        rows.getChildAt(0).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { stats.text.toString() == "0 / 4 cặp" }

        tab.findViewById<android.view.View>(R.id.btnSyncNow).performClick()
        val status = tab.findViewById<TextView>(R.id.tvSyncStatus)
        waitFor("synced") { status.text.startsWith("Đã đồng bộ: gửi ") }
        assertTrue(server.pairs.any { it.spyWord == "cà phê" && it.pushedBy == "0912345678" })
    }

    @Test
    fun marketRefusesEmptyTitleAndPostsListing() {
        signIn()
        val (_, tab) = openTab(MainActivity.TAB_MARKET)
        tab.findViewById<android.view.View>(R.id.btnMarketPostNew).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<android.view.View>(R.id.btnSubmitPostListing).performClick()
        assertEquals("Vui lòng nhập tiêu đề tin đăng", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.etListingTitle).setText("Bán khung avatar")
        dialog.findViewById<EditText>(R.id.etListingPrice).setText("50k")
        dialog.findViewById<android.view.View>(R.id.btnSubmitPostListing).performClick()
        assertFalse(dialog.isShowing)
        val card = tab.findViewById<LinearLayout>(R.id.layoutMarketplaceList).getChildAt(0) as LinearLayout
        assertEquals("🏷️ Bán · Bán khung avatar", (card.getChildAt(0) as TextView).text.toString())
        assertTrue(app.getSharedPreferences("vgame_marketplace", Context.MODE_PRIVATE).getString("listings", "")!!.contains("Bán khung avatar"))
    }

    @Test
    fun accountTabShowsAccountAndLogsOut() {
        signIn()
        app.getSharedPreferences("vgame_onboarding", Context.MODE_PRIVATE).edit().putBoolean("normal_guide_seen", true).apply()
        val (main, tab) = openTab(6)
        assertEquals("nguoi_choi_1", tab.findViewById<TextView>(R.id.tvAccountUsername).text.toString())
        assertEquals("0912345678", tab.findViewById<TextView>(R.id.tvAccountPhone).text.toString())
        assertEquals("Trạng thái: WHITELISTED", tab.findViewById<TextView>(R.id.tvAccountStatus).text.toString())

        tab.findViewById<TextView>(R.id.tvContactAdminAbout).performClick()
        assertEquals(MainActivity.TAB_CHAT, main.pager.currentItem)
        tab.findViewById<android.view.View>(R.id.btnLogout).performClick()
        assertFalse(AccountManager.isLoggedIn(app))
        assertTrue(Launcher.follow(main) is AuthActivity)
    }

    @Test
    fun updateDialogShowsInfoAndOpensDownload() {
        signIn()
        server.notices += StubServer.Notice(server.nextId(), "0912345678", "Tin mới", "Nội dung", "INFO")
        server.latestVersionName = "1.3"
        server.latestNotes = "Sửa lỗi bubble"
        server.latestUrl = "https://app-updates.example/downloads/"
        fun tapToolbarAfterCheck(latest: Long) {
            server.latestVersion = latest
            val main = Launcher.launch(app)
            waitFor("app check") { main.findViewById<android.view.View>(R.id.badgeToolbarNotify).isShown }
            main.findViewById<android.view.View>(R.id.btnToolbarNotify).performClick()
        }
        tapToolbarAfterCheck(1)
        assertTrue(shadowOf(app).latestPopupWindow.isShowing && ShadowAlertDialog.getLatestAlertDialog() == null)

        tapToolbarAfterCheck(3)
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Phiên bản 1.3", dialog.findViewById<TextView>(R.id.update_dialog_version).text.toString())
        assertEquals("Sửa lỗi bubble", dialog.findViewById<TextView>(R.id.update_dialog_notes).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        advance(0)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://app-updates.example/downloads/", open.dataString)
    }
}
