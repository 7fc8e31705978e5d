/*
 * The home screen: it shows whether the accessibility service and the overlay permission are on,
 * the last keyword seen and the account line, and it offers a colour picker. render reads all of
 * this afresh from the system, SharedPreferences, AccountManager and LauncherIconManager. It runs
 * on resume, on each StateBus change while the fragment is resumed, and after a colour is picked.
 * The StateBus listener is added in onResume and removed in onPause, so it fires only while the
 * screen is visible.
 */
package vn.norbenor.vgame

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.fragment.app.Fragment

/** Home tab: permissions, the last keyword, the account line and the colour theme. */
class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * The state passed in is ignored; any change simply triggers a full re-read. view is checked
     * for null in case no view exists.
     */
    private val stateListener: (GameState) -> Unit = { view?.let { render(it) } }

    /** Each colour choice with its button and its check mark. */
    private val themes = mapOf(
        LauncherIconManager.Icon.ORANGE to (R.id.themeOrange to R.id.checkOrange),
        LauncherIconManager.Icon.BLUE to (R.id.themeBlue to R.id.checkBlue),
        LauncherIconManager.Icon.PURPLE to (R.id.themePurple to R.id.checkPurple),
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnAccessibility).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        view.findViewById<View>(R.id.btnOverlay).setOnClickListener {
            // The package URI opens this app's own overlay page rather than the list of all apps.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireContext().packageName}")))
        }
        view.findViewById<View>(R.id.tvStatus).setOnClickListener { (activity as? MainActivity)?.selectAccountTab() }
        // Picking a colour switches the launcher icon and recolours the bars. It then repaints the
        // background of each top-level fragment that has a view, and redraws the check marks.
        themes.forEach { (icon, ids) ->
            view.findViewById<View>(ids.first).setOnClickListener {
                val activity = requireActivity()
                LauncherIconManager.select(activity, icon)
                AppearanceManager.applyToActivity(activity)
                (activity as? MainActivity)?.supportFragmentManager?.fragments?.forEach { f ->
                    f.view?.let { AppearanceManager.applyScreenBackground(activity, it) }
                }
                render(view)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on each resume, so coming back from the system settings pages also refreshes
        // the permission lines.
        StateBus.addListener(stateListener)
        view?.let { render(it) }
    }

    override fun onPause() {
        StateBus.removeListener(stateListener)
        super.onPause()
    }

    private fun render(view: View) {
        val ctx = requireContext()
        // The accessibility service counts as on when any enabled service belongs to this package;
        // a missing manager or list counts as off.
        val accessibilityOn = ctx.getSystemService(AccessibilityManager::class.java)
            ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { it.resolveInfo?.serviceInfo?.packageName == ctx.packageName } == true
        val overlayOn = Settings.canDrawOverlays(ctx)
        view.findViewById<TextView>(R.id.tvPermissionSummary).text =
            "Trợ năng: ${if (accessibilityOn) "đã bật" else "chưa bật"}\n" +
                "Hiển thị trên ứng dụng khác: ${if (overlayOn) "đã bật" else "chưa bật"}"
        // Each button is disabled once its permission is on.
        view.findViewById<View>(R.id.btnAccessibility).isEnabled = !accessibilityOn
        view.findViewById<View>(R.id.btnOverlay).isEnabled = !overlayOn

        // StateBus keeps these for the Home screen.
        val saved = ctx.getSharedPreferences("vgame_state", Context.MODE_PRIVATE)
        val keyword = saved.getString("last_keyword", null)
        val room = saved.getString("last_room_id", null)
        view.findViewById<TextView>(R.id.tvLiveKeyword).text =
            if (keyword.isNullOrBlank()) "Chưa có từ khoá" else "Từ khoá: $keyword" + (room?.let { " · Phòng $it" } ?: "")

        view.findViewById<TextView>(R.id.tvStatus).text =
            "👤 ${AccountManager.username(ctx).orEmpty()} · ${AccountManager.access(ctx) ?: "—"}  ›"

        val current = LauncherIconManager.current(ctx)
        themes.forEach { (icon, ids) ->
            view.findViewById<View>(ids.second).visibility = if (icon == current) View.VISIBLE else View.INVISIBLE
        }
    }
}
