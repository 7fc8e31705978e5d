/*
 * Walks the user through a fixed five-page setup sequence and sends them to the system screen for
 * each permission the app relies on: battery-optimization exemption, accessibility service,
 * drawing over other apps, and notifications. The `step` index drives everything: the next button
 * advances it, `render` draws `pages[step]`, `updateActionState` checks the live permission state
 * for that step, and `openPermissionForStep` launches the matching screen. `onResume` re-checks
 * after the user returns from a settings screen. Skipping, or pressing next on the last page,
 * stores a seen flag and closes the activity.
 */
package vn.norbenor.vgame

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

class PermissionGuideActivity : AppCompatActivity() {
    /**
     * Texts and artwork for one page. A blank `action` hides the action button for that page.
     */
    private data class Page(
        val title: String,
        val body: String,
        val hint: String,
        val action: String,
        val next: String,
        val image: Int,
    )

    /**
     * Index order matters: `updateActionState` and `openPermissionForStep` tie indices 0 to 3 to
     * specific permissions, so reordering pages requires updating both `when` blocks.
     */
    private val pages = listOf(
        Page(
            title = "Bắt đầu an toàn",
            body = "Làm theo từng bước để bubble hoạt động ổn định khi bạn mở WePlay.",
            hint = "Nếu điện thoại có mục Bảo vệ pin / Tự khởi động, hãy cho phép ATD chạy nền.",
            action = "Mở cài đặt chạy nền",
            next = "Tiếp theo",
            image = R.drawable.onboarding_protection,
        ),
        Page(
            title = "Cho phép đọc giao diện",
            body = "Bật ATD trong Trợ năng để app nhận biết phòng, từ khóa và trạng thái ván chơi.",
            hint = "Chỉ bật công tắc của ATD. Bạn có thể tắt lại bất kỳ lúc nào.",
            action = "Mở Trợ năng",
            next = "Tiếp theo",
            image = R.drawable.onboarding_protection,
        ),
        Page(
            title = "Cho phép hiển thị bubble",
            body = "Bật quyền Hiển thị trên ứng dụng khác để gợi ý xuất hiện bên trên WePlay.",
            hint = "Nếu máy hiện cảnh báo bảo vệ, chọn Cho phép rồi quay lại ATD.",
            action = "Mở quyền hiển thị",
            next = "Tiếp theo",
            image = R.drawable.onboarding_protection,
        ),
        Page(
            title = "Bật thông báo nếu cần",
            body = "Thông báo giúp bạn biết khi dữ liệu được đồng bộ hoặc tài khoản cần cập nhật.",
            hint = "Quyền này không bắt buộc để chơi, nhưng nên bật để không bỏ lỡ trạng thái đồng bộ.",
            action = "Mở quyền thông báo",
            next = "Xem cách chơi",
            image = R.drawable.onboarding_protection,
        ),
        Page(
            title = "Sẵn sàng vào ván",
            body = "Mở WePlay, vào một phòng rồi ATD sẽ hiện bubble và gợi ý cặp từ đã đồng bộ.",
            hint = "Đây là mô phỏng minh họa cho tài khoản thường. Không cần thiết lập hay quyền VIP.",
            action = "",
            next = "Hoàn tất",
            image = R.drawable.onboarding_game,
        ),
    )

    /**
     * Current page index, kept within 0..pages.lastIndex.
     */
    private var step = 0
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var hint: TextView
    private lateinit var stepLabel: TextView
    private lateinit var action: MaterialButton
    private lateinit var next: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var art: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission_guide)
        art = findViewById(R.id.ivGuideArt)
        stepLabel = findViewById(R.id.tvGuideStep)
        title = findViewById(R.id.tvGuideTitle)
        body = findViewById(R.id.tvGuideBody)
        hint = findViewById(R.id.tvGuideHint)
        action = findViewById(R.id.btnGuideAction)
        next = findViewById(R.id.btnGuideNext)
        progress = findViewById(R.id.guideProgress)

        findViewById<TextView>(R.id.btnGuideSkip).setOnClickListener { finishGuide() }
        action.setOnClickListener { openPermissionForStep() }
        next.setOnClickListener {
            // On the last page the button finishes instead of advancing, so `step` can never pass
            // `lastIndex` and `pages[step]` stays in range.
            if (step == pages.lastIndex) finishGuide() else {
                step++
                render(animate = true)
            }
        }
        render()
    }

    private fun render(animate: Boolean = false) {
        val page = pages[step]
        // For example, step 2 shows "BƯỚC 3 / 5".
        stepLabel.text = "BƯỚC ${step + 1} / ${pages.size}"
        // Uses step + 1 so the first page already fills one unit of the bar.
        progress.progress = step + 1
        title.text = page.title
        body.text = page.body
        hint.text = page.hint
        art.setImageResource(page.image)
        action.text = page.action
        // Only the final page has an empty action, so its button is removed from the layout.
        action.visibility = if (page.action.isBlank()) View.GONE else View.VISIBLE
        next.text = page.next
        // The call to cancel stops any fade still running from a quick earlier tap, so each
        // transition restarts cleanly from alpha 0 and a 12 px offset.
        if (animate) listOf(art, title, body, hint).forEach {
            it.animate().cancel()
            it.alpha = 0f
            it.translationX = 12f
            it.animate().alpha(1f).translationX(0f).setDuration(240).setInterpolator(DecelerateInterpolator()).start()
        }
        // Must run after the page's action text is set, because it may replace that text with a
        // "granted" label.
        updateActionState()
    }

    /**
     * The action button is enabled only while the current step's permission is still missing, and
     * its label changes once the permission is granted. The final page falls to `else`, which
     * disables a button that is already hidden.
     */
    private fun updateActionState() {
        when (step) {
            0 -> action.isEnabled = !isIgnoringBatteryOptimizations()
            1 -> action.isEnabled = !isAccessibilityEnabled()
            2 -> action.isEnabled = !Settings.canDrawOverlays(this)
            // Before API 33 notifications need no runtime grant, so the button is enabled only
            // from TIRAMISU on.
            3 -> action.isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            else -> action.isEnabled = false
        }
        // These label overrides run after `render` has set the page's default label. Without them,
        // a granted step would still show the "open settings" wording.
        if (step == 0 && isIgnoringBatteryOptimizations()) action.text = "Đã cho phép chạy nền"
        if (step == 1 && isAccessibilityEnabled()) action.text = "Đã bật Trợ năng"
        if (step == 2 && Settings.canDrawOverlays(this)) action.text = "Đã bật quyền hiển thị"
        if (step == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) action.text = "Đã bật thông báo"
    }

    private fun openPermissionForStep() {
        when (step) {
            0 -> openOemSettings()
            1 -> startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            2 -> startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            // Below API 33 this step does nothing, which matches the disabled button there.
            3 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7001)
        }
    }

    // Tries vendor-specific background/autostart screens first, then falls back to generic settings.
    private fun openOemSettings() {
        // The manufacturer string is lowercased and matched as a substring, so "Xiaomi" and
        // "Redmi" variants are caught.
        val maker = Build.MANUFACTURER.lowercase()
        val candidates = mutableListOf<Intent>()
        when {
            "oppo" in maker || "realme" in maker -> {
                candidates.add(Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")))
                candidates.add(Intent().setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity")))
                candidates.add(Intent().setComponent(ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")))
            }
            "xiaomi" in maker || "redmi" in maker ->
                candidates.add(Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")))
            "vivo" in maker ->
                candidates.add(Intent().setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")))
            "huawei" in maker || "honor" in maker ->
                candidates.add(Intent().setComponent(ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")))
        }
        // These generic screens are appended for every manufacturer, after any vendor screens. The
        // order is: a direct exemption prompt for this package, then the system-wide optimization
        // list, then this app's details page.
        candidates.add(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        candidates.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        candidates.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        // The first intent whose launch does not throw wins. For example, if a Xiaomi device lacks
        // the security-center activity, the exception is swallowed and the direct exemption prompt
        // is tried next. If every launch fails, nothing happens.
        for (intent in candidates) {
            try {
                startActivity(intent)
                return
            } catch (_: Exception) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a settings screen lands here, so the button reflects whatever the user
        // just changed. The guard skips the check until `onCreate` has bound the views.
        if (::action.isInitialized) updateActionState()
    }

    /**
     * A missing `PowerManager` counts as not exempt, which leaves the button enabled.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true

    /**
     * `FEEDBACK_ALL_MASK` lists enabled services of every feedback type. Any of them whose package
     * equals this app's counts as enabled, and a null manager or list yields false.
     */
    private fun isAccessibilityEnabled(): Boolean =
        getSystemService(AccessibilityManager::class.java)?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { it.resolveInfo?.serviceInfo?.packageName == packageName } == true

    private fun finishGuide() {
        // `apply` saves the flag in the background without blocking `finish`.
        getSharedPreferences("vgame_onboarding", MODE_PRIVATE).edit().putBoolean("normal_guide_seen", true).apply()
        finish()
    }
}
