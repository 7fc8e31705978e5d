/*
 * Fills the inflated dialog_update layout with the version and notes, then shows it: the positive
 * button opens the update URL through an ACTION_VIEW intent and the negative one only closes it.
 */
package vn.norbenor.vgame

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.TextView

object UpdateChecker {
    data class UpdateInfo(val version: String, val notes: String, val url: String)

    fun showDialog(activity: Activity, info: UpdateInfo) {
        val content = activity.layoutInflater.inflate(R.layout.dialog_update, null)
        content.findViewById<TextView>(R.id.update_dialog_version).text = "Phiên bản ${info.version}"
        content.findViewById<TextView>(R.id.update_dialog_notes).text = info.notes
        /**
         * startActivity sits in runCatching, so a URL that no app can open is dropped instead of
         * thrown, and styleButtons gets the dialog that show returns.
         */
        AlertDialog.Builder(activity)
            .setView(content)
            .setPositiveButton("📥 Tải phiên bản mới") { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) }
            }
            .setNegativeButton("Để sau", null)
            .show()
            .styleButtons()
    }
}
