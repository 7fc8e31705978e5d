/*
 * Supplies a device id and a readable device name. The id is read from private preferences once
 * stored; otherwise it is taken from the Android ID, or from a random UUID, and then saved.
 */
package vn.norbenor.vgame

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

object DeviceIdentity {
    private const val PREFS_NAME = "vgame_sync"
    private const val KNOWN_BAD_ANDROID_ID = "9774d56d682e549c"

    fun deviceId(context: Context): String {
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored id returns at once, so later calls keep the first value even if the Android ID
        // changes.
        prefs.getString("device_id", null)?.let { return it }

        val androidId = runCatching {
            Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // Fall back to a random id when the Android ID is missing or the known shared value
        val stable = if (androidId.isNullOrBlank() || androidId == KNOWN_BAD_ANDROID_ID) {
            UUID.randomUUID().toString()
        } else {
            androidId
        }
        prefs.edit().putString("device_id", stable).apply()
        return stable
    }

    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        // Example: manufacturer "Google" and model "Pixel 7" give "Google Pixel 7", while a model
        // already starting with the manufacturer is returned alone.
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model"
        }
    }
}
