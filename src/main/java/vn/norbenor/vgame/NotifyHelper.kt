/*
 * Turns the admin notifications from SyncManager into system notifications, at most once per id.
 * showAdminNotifications first checks that posting is allowed. It then filters out read entries
 * and ids already in a string set kept in its own SharedPreferences. The rest are posted on one
 * channel with a tap action that opens MainActivity, and only after that are their ids added to
 * the stored set.
 */
package vn.norbenor.vgame

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** Posts the admin's notifications as system notifications. */
object NotifyHelper {
    private const val CHANNEL_ID = "admin_notifications"
    private const val PREFS = "vgame_notify"
    private const val KEY_POSTED = "posted_ids"

    /**
     * Each unread notification is posted once; the ids already posted are remembered. Nothing is
     * posted while the app may not post notifications.
     */
    fun showAdminNotifications(context: Context, notifications: List<SyncManager.AppNotification>) {
        // The application context is used, so the notification manager and PendingIntent hold no
        // activity.
        val appCtx = context.applicationContext
        val manager = appCtx.getSystemService(NotificationManager::class.java) ?: return
        // Returning before the set is written means that notifications skipped while posting is
        // blocked are still posted once it is allowed.
        if (!manager.areNotificationsEnabled()) return
        // Android 13 and later also need the POST_NOTIFICATIONS runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            appCtx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A new set is built with plus further down, so the set returned from preferences is never
        // changed in place.
        val posted = prefs.getStringSet(KEY_POSTED, emptySet()).orEmpty()
        val fresh = notifications.filter { !it.read && it.id.toString() !in posted }
        if (fresh.isEmpty()) return
        // Creating a channel that already exists under the same id leaves it in place, so this can
        // run on every call.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Thông báo từ admin", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // One PendingIntent with request code 0 serves every notification; each one just opens
        // MainActivity.
        val open = PendingIntent.getActivity(
            appCtx, 0, Intent(appCtx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        fresh.forEach { n ->
            val title = n.title.ifBlank { "Thông báo ATD" }
            manager.notify(
                n.id.toInt(),
                Notification.Builder(appCtx, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(n.body)
                    .setStyle(Notification.BigTextStyle().bigText(n.body))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            )
        }
        // Ids are recorded only after posting, and the stored set only grows.
        prefs.edit().putStringSet(KEY_POSTED, posted + fresh.map { it.id.toString() }).apply()
    }
}
