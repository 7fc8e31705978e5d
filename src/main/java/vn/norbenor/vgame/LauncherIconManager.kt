/*
 * Switches the launcher icon among three activity aliases and stores the choice in private
 * preferences. current reads the stored enum name and falls back to ORANGE. select compares
 * against that stored value before changing PackageManager, so it depends on the preferences
 * staying in step with the component states.
 */
package vn.norbenor.vgame

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Single owner of launcher-icon switching.
 *
 * Android changes the visible launcher icon by enabling one `activity-alias` and
 * disabling its siblings. The chosen [Icon] is remembered in preferences.
 */
object LauncherIconManager {

    /**
     * Each alias is a suffix added to the package name to form the component name; with package
     * name p, BLUE becomes p.BlueIconAlias.
     */
    enum class Icon(
        val alias: String,
    ) {
        ORANGE("OrangeIconAlias"),
        BLUE("BlueIconAlias"),
        PURPLE("PurpleIconAlias"),
    }

    private const val PREFS = "vgame_appearance"
    private const val KEY = "launcher_icon"

    fun current(context: Context): Icon =
        runCatching {
            // valueOf throws for an unknown stored name, and runCatching turns that into ORANGE.
            Icon.valueOf(
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, null) ?: Icon.ORANGE.name,
            )
        }.getOrDefault(Icon.ORANGE)

    fun select(context: Context, icon: Icon) {
        // Trusts the stored value: if the preferences and the component states disagree, choosing
        // the stored icon again does nothing.
        if (current(context) == icon) return
        val packageManager = context.packageManager
        // Enables the chosen alias and disables every other alias, so after the loop only one is
        // enabled.
        Icon.entries.forEach { candidate ->
            packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, "${context.packageName}.${candidate.alias}"),
                if (candidate == icon) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                },
                PackageManager.DONT_KILL_APP,
            )
        }
        // Written only after every component change; if setComponentEnabledSetting throws, the
        // choice is not saved.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, icon.name)
            .apply()
    }
}
