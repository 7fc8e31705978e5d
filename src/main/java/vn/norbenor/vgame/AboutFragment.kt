/*
 * Shows the stored account with a log-out button, and the app's version and device name. The click
 * handlers are set once, when the view is made. The text is filled in on each resume from
 * AccountManager, the package info and DeviceIdentity, so every value is read afresh each time the
 * tab comes back.
 */
package vn.norbenor.vgame

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment

/** Account tab: the stored account, log out, the app's version and the device. */
class AboutFragment : Fragment(R.layout.fragment_about) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tvContactAdminAbout).setOnClickListener { (activity as? MainActivity)?.showContactAdmin() }
        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            // The account is dropped first and the hosting activity is finished afterwards;
            // nothing here starts another screen.
            AccountManager.forceLogout(requireContext())
            activity?.finish()
        }
    }

    // Rendered on every resume, so a status refreshed meanwhile shows when the tab is opened.
    override fun onResume() {
        super.onResume()
        // onResume can run when no view exists, and then nothing is rendered.
        val view = view ?: return
        val ctx = requireContext()
        val name = AccountManager.username(ctx).orEmpty()
        // The avatar is the first character of the username in upper case, so "an" gives "A"; an
        // empty or missing name gives "?".
        view.findViewById<TextView>(R.id.tvAccountAvatar).text = name.take(1).uppercase().ifEmpty { "?" }
        view.findViewById<TextView>(R.id.tvAccountUsername).text = name
        view.findViewById<TextView>(R.id.tvAccountPhone).text = AccountManager.phone(ctx).orEmpty()
        view.findViewById<TextView>(R.id.tvAccountStatus).text = "Trạng thái: ${AccountManager.access(ctx) ?: "—"}"
        // The stored stamp has its T turned into a space and its Z removed. With no expiry the
        // unlimited text is shown.
        view.findViewById<TextView>(R.id.tvAccountExpiry).text =
            "Hạn dùng: ${AccountManager.expiresAt(ctx)?.replace("T", " ")?.replace("Z", "") ?: "không giới hạn"}"
        view.findViewById<View>(R.id.tvBadge).visibility = if (AccountManager.isVip(ctx)) View.VISIBLE else View.GONE

        val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        view.findViewById<TextView>(R.id.tvVersion).text = "Phiên bản ${pkg.versionName}"
        // getLongVersionCode gives one long value whether the platform stores the old int version
        // code or the newer long one.
        view.findViewById<TextView>(R.id.tvBuild).text = "Build ${PackageInfoCompat.getLongVersionCode(pkg)}"
        view.findViewById<TextView>(R.id.tvDeviceInfo).text = "Thiết bị: ${DeviceIdentity.deviceName()}"
    }
}
