/*
 * Hosts the signed-in main screen: accounts that are not usable are sent to the auth screen, and
 * all others get background sync, a ViewPager2 of tab fragments linked to a TabLayout, toolbar
 * wiring and back handling. The tab set depends on the admin flag and is rebuilt through a
 * shared-preferences listener, which is registered in onCreate and removed in onDestroy. Each
 * onResume rechecks the account, loads update and notification data from SyncManager into
 * pendingUpdate and notifications, and sends an open report that onPause pairs with a close report
 * through openReported. The toolbar button reads those fields, and an offered update takes
 * priority over the notification popup.
 */
package vn.norbenor.vgame

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    /**
     * Set only by the checkApp callback in onResume; while non-null, the toolbar button shows the
     * update dialog instead of the notification list.
     */
    private var pendingUpdate: UpdateChecker.UpdateInfo? = null
    /**
     * True only after onCreate passes the account check; when onCreate redirects and returns
     * early, onResume skips all its work.
     */
    private var contentReady = false
    /**
     * Lets onPause send the close report only after onResume has sent the matching open report;
     * reset on each pause.
     */
    private var openReported = false
    private var tabMediator: TabLayoutMediator? = null
    /**
     * Time in milliseconds of the last Back press on the first tab, compared against the next
     * press.
     */
    private var lastBackPressAt = 0L
    /**
     * Null until the first build, so the first setupTabs call always builds tabs; afterwards it
     * holds the admin flag the current tabs were built for.
     */
    private var lastIsAdminState: Boolean? = null
    private var notifications: List<SyncManager.AppNotification> = emptyList()
    /**
     * Indexed by pager position; the toolbar title, the tab labels and selectAccountTab all read
     * it.
     */
    private var tabTitles: Array<String> = emptyArray()
    /**
     * Read by the adapter's getItemCount and by selectTab; setupTabs sets it to 7 or 8.
     */
    internal var tabCount = 1

    /**
     * Changes to these three account keys may change admin rights, so the tabs are rebuilt on the
     * UI thread. setupTabs returns early unless the admin flag really changed, and all other keys
     * are ignored.
     */
    private val accountPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "is_manager" || key == "access" || key == "token") {
            runOnUiThread { setupTabs() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView means no views exist and contentReady stays false for
        // onResume and onPause.
        if (!AccountManager.isUsable(this)) {
            goToAuth()
            return
        }
        contentReady = true
        SyncWorker.schedule(this)
        setContentView(R.layout.activity_main)
        // Notification permission is a runtime request only from Android 13 onward; older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3001)
        }

        // Applies the screen background to each fragment view as it is created, including tab
        // fragments that the adapter recreates; false limits this to fragments of this manager,
        // not nested child fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                AppearanceManager.applyScreenBackground(this@MainActivity, v)
            }
        }, false)

        findViewById<View>(R.id.btnToolbarNotify).setOnClickListener {
            val update = pendingUpdate
            if (update != null) UpdateChecker.showDialog(this, update) else showNotifications()
        }

        // Kept in a field because SharedPreferences holds listeners weakly and because onDestroy
        // must unregister this same instance.
        getSharedPreferences("vgame_account", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(accountPrefsListener)

        setupTabs()

        // Keep toolbar title in sync with selected tab
        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // getOrNull gives an empty title if a position is briefly past the current title
                // array.
                findViewById<TextView>(R.id.tvToolbarTitle)?.text = tabTitles.getOrNull(position).orEmpty()
            }
        })

        if (savedInstanceState == null) {
            // Runs only on a fresh start, not after recreation; the 260 ms delay lets the screen
            // appear before the guide activity may open.
            window.decorView.postDelayed({ showNormalGuideIfNeeded() }, 260)
        }

        // Prevent accidental app exit, always return Home tab on first Back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val pager = findViewById<ViewPager2>(R.id.viewPager)
                // On any tab other than index 0, Back first returns there, so the exit prompt only
                // applies on that tab.
                if (pager.currentItem != TAB_SETTINGS) {
                    pager.setCurrentItem(TAB_SETTINGS, true)
                    return
                }
                val now = System.currentTimeMillis()
                // Example: a press at t=5000 stores 5000 and shows the toast; a press at 6500 is
                // 1500 ms later and finishes; a press at 7500 would instead store a new time and
                // toast again.
                if (now - lastBackPressAt < 2000) {
                    finish()
                } else {
                    lastBackPressAt = now
                    Toast.makeText(this@MainActivity, "Nhấn lần nữa để thoát ứng dụng", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun setupTabs() {
        // Lookups are nullable so a call from the preference listener does nothing when the views
        // are not there.
        val pager = findViewById<ViewPager2?>(R.id.viewPager) ?: return
        val tabs = findViewById<TabLayout?>(R.id.tabLayout) ?: return
        val isAdmin = AccountManager.isAdmin(this)

        // Skip rebuilding when the tabs already match the current admin state
        if (lastIsAdminState == isAdmin && tabTitles.isNotEmpty()) return
        lastIsAdminState = isAdmin

        // Detach old mediator before replacing adapter
        tabMediator?.detach()

        // The admin set inserts one extra entry at index 6, so the personal tab is last in both
        // sets (index 7 or 6). The icons array must keep the same order.
        tabTitles = if (isAdmin) arrayOf(
            "Trang chủ", "Bubble", "Từ khoá", "Lịch sử", "Cộng đồng", "Chợ", "Quản lý thành viên", "Cá nhân"
        ) else arrayOf(
            "Trang chủ", "Bubble", "Từ khoá", "Lịch sử", "Cộng đồng", "Chợ", "Cá nhân"
        )
        val tabIcons = if (isAdmin) intArrayOf(
            R.drawable.ic_nav_home, R.drawable.ic_nav_bubble, R.drawable.ic_nav_pairs, R.drawable.ic_nav_history,
            R.drawable.ic_chat_support, R.drawable.ic_tab_market, R.drawable.ic_admin_shield, R.drawable.ic_nav_account
        ) else intArrayOf(
            R.drawable.ic_nav_home, R.drawable.ic_nav_bubble, R.drawable.ic_nav_pairs, R.drawable.ic_nav_history,
            R.drawable.ic_chat_support, R.drawable.ic_tab_market, R.drawable.ic_nav_account
        )

        tabCount = tabTitles.size
        // A new adapter on each rebuild makes FragmentStateAdapter create fresh fragments through
        // createTabFragment with the captured isAdmin.
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabCount
            override fun createFragment(position: Int): Fragment = createTabFragment(isAdmin, position)
        }
        // Hold all tab fragments alive simultaneously
        pager.offscreenPageLimit = tabCount

        // Clamps a position that the old, longer set allowed: going from 8 to 7 tabs turns 7 into
        // 6.
        val safeCurrent = pager.currentItem.coerceIn(0, tabCount - 1)
        findViewById<TextView>(R.id.tvToolbarTitle)?.text = tabTitles.getOrNull(safeCurrent).orEmpty()

        tabMediator = TabLayoutMediator(tabs, pager) { tab, position ->
            tab.text = tabTitles.getOrNull(position).orEmpty()
            // A position without an icon falls back to the home icon instead of throwing.
            tab.setIcon(if (position in 0..tabIcons.lastIndex) tabIcons[position] else R.drawable.ic_nav_home)
        }
        tabMediator?.attach()
    }

    /**
     * Position 6 is the admin console only for admins, and otherwise it is the last tab. Position
     * 7 exists only in the admin set, and any other position falls back to SettingsFragment.
     */
    fun createTabFragment(isAdmin: Boolean, position: Int): Fragment {
        return when (position) {
            TAB_SETTINGS -> SettingsFragment()
            TAB_BUBBLE   -> BubbleFragment()
            TAB_PAIRS    -> PairsFragment()
            TAB_HISTORY  -> HistoryFragment()
            TAB_CHAT     -> ChatFragment()
            TAB_MARKET   -> MarketplaceFragment()
            6            -> if (isAdmin) AdminConsoleFragment() else AboutFragment()
            7            -> AboutFragment()
            else         -> SettingsFragment()
        }
    }

    fun selectTab(position: Int) {
        val pager = findViewById<ViewPager2?>(R.id.viewPager) ?: return
        // Out-of-range positions are ignored, e.g. 7 when only 7 tabs exist.
        if (position in 0 until tabCount) pager.currentItem = position
    }

    /**
     * The last index is the personal tab in both tab sets.
     */
    fun selectAccountTab() = selectTab(tabTitles.size - 1)
    fun showContactAdmin() = selectTab(TAB_CHAT)

    override fun onResume() {
        super.onResume()
        if (!contentReady) return
        // Rechecked on every resume because the account may have become unusable while the
        // activity was in the background.
        if (!AccountManager.isUsable(this)) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            return
        }
        // The callback may run after the activity has paused. pendingUpdate holds the newer build
        // the server offers, if any; while it is set the toolbar button opens the update dialog.
        SyncManager.checkApp(this) {
            // Account may have become unusable while the check was running
            if (!AccountManager.isUsable(this)) {
                startActivity(Intent(this, AuthActivity::class.java))
                finish()
                return@checkApp
            }
            SyncManager.scheduleQuickSync(this)
            pendingUpdate = it.update
            notifications = it.notifications
            NotifyHelper.showAdminNotifications(this, it.notifications)
            findViewById<TextView>(R.id.badgeToolbarNotify).apply {
                // Example: 150 unread shows "99+" and 0 hides the badge.
                text = if (it.unreadNotifications > 99) "99+" else it.unreadNotifications.toString()
                visibility = if (it.unreadNotifications > 0) View.VISIBLE else View.GONE
            }
        }
        // This is paired with the "app_closed" report in onPause, so every resume that gets this
        // far and its pause send one event each.
        SyncManager.reportActivity(this, true, "app_opened")
        openReported = true
        AppearanceManager.applyToActivity(this)
    }

    /**
     * Builds the popup from the notifications field as it stands when opened; the content does not
     * refresh while the popup is shown.
     */
    private fun showNotifications() {
        val content = layoutInflater.inflate(R.layout.dialog_notifications, null)
        // Fixed when the popup opens; it chooses the title, subtitle, button text and whether the
        // button marks items read.
        val unreadCount = notifications.count { !it.read }
        content.findViewById<TextView>(R.id.notification_dialog_title).text = if (notifications.isEmpty()) "Thông báo" else "Thông báo của bạn"
        content.findViewById<TextView>(R.id.notification_dialog_subtitle).text = when {
            notifications.isEmpty() -> "Bạn đang cập nhật đầy đủ thông tin từ ATD."
            unreadCount == 0 -> "Bạn đã đọc hết thông báo mới."
            unreadCount == 1 -> "1 thông báo chưa đọc"
            else -> "$unreadCount thông báo chưa đọc"
        }
        val list = content.findViewById<LinearLayout>(R.id.notification_dialog_list)
        if (notifications.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "Chưa có thông báo nào\n\nKhi có thông tin mới, nội dung sẽ xuất hiện ở đây."
                setTextColor(Color.parseColor("#66728A"))
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(36), dp(16), dp(36))
            })
        }
        notifications.forEach { item ->
            val danger = item.severity == "DANGER"
            val warning = item.severity == "WARNING"
            val accent = Color.parseColor(if (danger) "#C95B63" else if (warning) "#C18A45" else "#5F718B")
            val soft = Color.parseColor(if (danger) "#FFF2F3" else if (warning) "#FFF8EC" else "#F3F6FA")
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = GradientDrawable().apply { setColor(soft); cornerRadius = dp(12).toFloat() }
            }
            card.addView(ImageView(this).apply {
                setImageResource(if (danger) android.R.drawable.ic_dialog_alert else if (warning) android.R.drawable.ic_dialog_info else android.R.drawable.ic_dialog_email)
                setColorFilter(accent)
                setPadding(dp(5), dp(5), dp(5), dp(5))
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(20).toFloat() }
            }, LinearLayout.LayoutParams(dp(34), dp(34)))
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), 0, 0, 0)
                addView(TextView(this@MainActivity).apply { text = item.title.ifBlank { "Thông báo ATD" }; setTextColor(Color.parseColor("#26364A")); textSize = 15f; setTypeface(typeface, Typeface.BOLD) })
                addView(TextView(this@MainActivity).apply { text = item.body; setTextColor(Color.parseColor("#66728A")); textSize = 13f; setPadding(0, dp(3), 0, 0) })
                addView(TextView(this@MainActivity).apply { text = if (item.read) "Đã đọc" else "Chưa đọc"; setTextColor(Color.parseColor(if (item.read) "#8A96A8" else "#5F718B")); textSize = 11f; setTypeface(typeface, if (item.read) Typeface.NORMAL else Typeface.BOLD); setPadding(0, dp(5), 0, 0) })
                // A blank or null createdAt adds no line; otherwise a "T" separator becomes a
                // space and "Z" is removed.
                item.createdAt?.takeIf { it.isNotBlank() }?.let { addView(TextView(this@MainActivity).apply { text = it.replace("T", " ").replace("Z", ""); setTextColor(Color.parseColor("#8A96A8")); textSize = 11f; setPadding(0, dp(4), 0, 0) }) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            list.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // The first card goes into an empty list and gets no top margin; each later card
                // gets an 8 dp gap.
                if (list.childCount > 0) topMargin = dp(8)
            })
        }

        val actionButton = content.findViewById<MaterialButton>(R.id.btnNotificationRead)
        actionButton.text = if (unreadCount > 0) "Đánh dấu đã đọc" else "Đóng"
        val anchor = findViewById<View>(R.id.btnToolbarNotify)
        // Example: on a 360 dp wide screen, min(340, 336) gives a 336 dp popup.
        val preferredWidth = minOf(dp(340), resources.displayMetrics.widthPixels - dp(24))
        // Focusable, so an outside touch or Back dismisses it; the transparent background lets the
        // content draw its own shape.
        val popup = PopupWindow(content, preferredWidth, WindowManager.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            elevation = dp(10).toFloat()
        }
        actionButton.setOnClickListener {
            if (unreadCount > 0) {
                // Each unread item is reported read to SyncManager, then the local list is
                // replaced with read copies and the badge is hidden until the next checkApp result
                // replaces the list.
                notifications.filter { !it.read }.forEach { SyncManager.markNotificationRead(this, it.id) }
                notifications = notifications.map { it.copy(read = true) }
                findViewById<View>(R.id.badgeToolbarNotify)?.visibility = View.GONE
            }
            popup.dismiss()
        }
        // An x offset of anchor width minus popup width lines up the popup's right edge with the
        // button's right edge in left-to-right layouts, 8 dp below it.
        popup.showAsDropDown(anchor, anchor.width - preferredWidth, dp(8))
    }

    /**
     * Rounds to whole pixels: at density 2.75, 12 dp becomes 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onPause() {
        super.onPause()
        // A pause with no open report, such as one after the onCreate redirect, sends nothing.
        if (!openReported) return
        openReported = false
        SyncManager.reportRoundEnded(this)
        SyncManager.reportActivity(this, false, "app_closed")
    }

    override fun onDestroy() {
        // Unregisters the same listener instance that onCreate registered, before super tears the
        // activity down.
        getSharedPreferences("vgame_account", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(accountPrefsListener)
        super.onDestroy()
    }

    private fun showNormalGuideIfNeeded() {
        // Rechecked because the delayed post can run after the activity started finishing; VIP
        // accounts never see the guide.
        if (isFinishing || isDestroyed || AccountManager.isVip(this)) return
        val seen = getSharedPreferences("vgame_onboarding", MODE_PRIVATE).getBoolean("normal_guide_seen", false)
        // The guide opens on each fresh start until the flag in "vgame_onboarding" is true.
        if (!seen) startActivity(Intent(this, PermissionGuideActivity::class.java))
    }

    private fun goToAuth() {
        // Avoids starting a second auth screen if the activity is already closing.
        if (isFinishing || isDestroyed) return
        startActivity(Intent(this, AuthActivity::class.java))
        finish()
    }

    /**
     * Only positions 0 to 5 have names; positions 6 and 7 are handled by number in
     * createTabFragment.
     */
    companion object {
        const val TAB_SETTINGS = 0
        const val TAB_BUBBLE   = 1
        const val TAB_PAIRS    = 2
        const val TAB_HISTORY  = 3
        const val TAB_CHAT     = 4
        const val TAB_MARKET   = 5
    }
}
