package vn.norbenor.vgame

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import com.google.android.material.tabs.TabLayout

/**
 * The colour theme follows the launcher icon: orange, blue or purple. The bars take its strong
 * colour and each screen its light one.
 */
object AppearanceManager {
    private val colors = mapOf(
        LauncherIconManager.Icon.ORANGE to ("#EA580C" to "#FFF7ED"),
        LauncherIconManager.Icon.BLUE to ("#2563EB" to "#EFF6FF"),
        LauncherIconManager.Icon.PURPLE to ("#7C3AED" to "#F5F3FF"),
    )

    private fun theme(context: Context) = colors.getValue(LauncherIconManager.current(context))

    fun applyToActivity(activity: Activity) {
        val accent = Color.parseColor(theme(activity).first)
        activity.window.statusBarColor = accent
        activity.findViewById<View>(R.id.toolbar)?.setBackgroundColor(accent)
        activity.findViewById<TabLayout>(R.id.tabLayout)?.setSelectedTabIndicatorColor(accent)
    }

    fun applyScreenBackground(context: Context, view: View) {
        view.setBackgroundColor(Color.parseColor(theme(context).second))
    }
}
