/*
 * Stand-in for the Android host's part under Robolectric: what the system does before the app
 * runs (starting WorkManager as the manifest's start-up provider would) and what a launcher does
 * (open the enabled launcher entry, then each activity the app starts in turn).
 */
package vn.norbenor.vgame.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Launcher {
    fun prepareHost(): Application {
        val app = RuntimeEnvironment.getApplication()
        // A new process has no WorkManager yet; Robolectric keeps the last test's in statics.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        return app
    }

    /** The launcher entry that is enabled now. */
    fun launcherEntry(app: Application): ComponentName {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        return ComponentName(info.packageName, info.name)
    }

    /** Opens the launcher entry and follows the activities started after it; returns the last. */
    fun launch(app: Application): Activity {
        val entry = launcherEntry(app)
        val target = app.packageManager.getActivityInfo(entry, 0).targetActivity ?: entry.className
        return follow(start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(entry), target))
    }

    /** Starts, in turn, each of the app's activities that it asked for; returns the last one. */
    fun follow(from: Activity): Activity {
        var activity = from
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(activity.application).nextStartedActivity ?: return activity
            // System screens (such as the permission request) are the host's, not followed.
            val component = next.component?.takeIf { it.packageName == activity.packageName } ?: continue
            activity = start(next, component.className)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent, className: String): Activity =
        Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup().get()
}
