/*
 * Keeps the signed-in session in one private SharedPreferences file and works out from it whether
 * the user is logged in, VIP, or allowed to use the app. saveSession writes the full record at
 * login, and saveStatus later refreshes the access value and expiry. isUsable combines token,
 * access and expiry into one verdict that isVip and kickToAuthIfUnusable depend on. Error messages
 * live in the same file, so clearing the session also drops them.
 */
package vn.norbenor.vgame

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.time.Instant

object AccountManager {
    const val PREFS_NAME = "vgame_account"

    fun isLoggedIn(context: Context): Boolean = token(context) != null

    fun token(context: Context): String? = prefs(context).getString("token", null)

    fun username(context: Context): String? = prefs(context).getString("username", null)

    fun phone(context: Context): String? = prefs(context).getString("phone", null)

    fun access(context: Context): String? = prefs(context).getString("access", null)

    fun expiresAt(context: Context): String? = prefs(context).getString("expires_at", null)

    /**
     * The stored VIP flag only counts while the session is usable, so an expired or blacklisted
     * VIP reads as false.
     */
    fun isVip(context: Context): Boolean =
        prefs(context).getBoolean("is_vip", false) && isUsable(context)

    fun isManager(context: Context): Boolean = prefs(context).getBoolean("is_manager", false)

    /**
     * Admin is the manager flag under another name; there is no separate stored key.
     */
    fun isAdmin(context: Context): Boolean = isManager(context)

    fun saveSession(
        context: Context,
        phone: String,
        username: String,
        token: String,
        access: String?,
        expiresAt: String?,
        isVip: Boolean = false,
        isManager: Boolean = false
    ) {
        prefs(context).edit()
            .putString("phone", phone)
            .putString("username", username)
            .putString("token", token)
            .putString("access", access)
            .putString("expires_at", expiresAt)
            .putBoolean("is_vip", isVip)
            .putBoolean("is_manager", isManager)
            .apply()
    }

    /**
     * Unlike saveSession, a null isVip or isManager leaves the stored flag as it was. A null
     * access or expiresAt is still written, and putString with null removes that key.
     */
    fun saveStatus(
        context: Context,
        access: String?,
        expiresAt: String?,
        isVip: Boolean? = null,
        isManager: Boolean? = null
    ) {
        val editor = prefs(context).edit()
        editor.putString("access", access)
        editor.putString("expires_at", expiresAt)
        if (isVip != null) editor.putBoolean("is_vip", isVip)
        if (isManager != null) editor.putBoolean("is_manager", isManager)
        editor.apply()
    }

    fun isUsable(context: Context): Boolean {
        if (!isLoggedIn(context)) return false
        // The access value decides first. WHITELISTED is usable whatever the expiry, and
        // BLACKLISTED and PENDING never are. Any other value, including null, falls through to the
        // expiry check.
        return when (access(context)) {
            "WHITELISTED" -> true
            "BLACKLISTED", "PENDING" -> false
            else -> {
                // Không có hoặc không đọc được hạn dùng thì coi như còn dùng được
                val exp = expiresAt(context) ?: return true
                // The expiry must be an ISO-8601 instant. A past instant gives false, but an
                // unparsable string counts as usable.
                runCatching { Instant.parse(exp).isAfter(Instant.now()) }.getOrDefault(true)
            }
        }
    }

    fun clearSession(context: Context) {
        // This wipes every key, including any pending error message.
        prefs(context).edit().clear().apply()
    }

    /** Xóa phiên và đưa về màn đăng nhập. */
    fun forceLogout(context: Context) {
        val appCtx = context.applicationContext
        clearSession(appCtx)
        val intent = Intent(appCtx, AuthActivity::class.java).apply {
            // NEW_TASK is required because the application context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        appCtx.startActivity(intent)
    }

    fun saveErrorMessage(context: Context, message: String) {
        prefs(context).edit().putString("error_message", message).apply()
    }

    /**
     * Each message is read once: it is removed when returned, so a second call gives null.
     */
    fun getAndClearErrorMessage(context: Context): String? {
        val msg = prefs(context).getString("error_message", null)
        if (msg != null) {
            prefs(context).edit().remove("error_message").apply()
        }
        return msg
    }

    /**
     * Nếu phiên không còn dùng được: dừng overlay, và nếu vẫn đang đăng nhập
     * thì đưa về màn đăng nhập.
     */
    fun kickToAuthIfUnusable(context: Context) {
        val appCtx = context.applicationContext
        // The overlay is stopped even when logged out, since no token makes the session unusable.
        // The redirect below happens only while a token still exists.
        if (isUsable(appCtx)) return
        OverlayService.stopIfRunning(appCtx)
        if (!isLoggedIn(appCtx)) return
        val intent = Intent(appCtx, AuthActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        appCtx.startActivity(intent)
    }

    /**
     * Going through applicationContext means every caller's Context reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
