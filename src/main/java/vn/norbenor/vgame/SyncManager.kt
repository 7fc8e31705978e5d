package vn.norbenor.vgame

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Everything the app says to its server. Network work runs off the main thread; callbacks run on
 * it.
 */
object SyncManager {
    /** The built-in server. The system property `vgame.server` points every call at another one. */
    private const val DEFAULT_BASE = "https://vgame-server.example"
    private const val PREFS = "vgame_sync"
    private const val TAG = "SyncManager"
    private const val UNREACHABLE = "Không kết nối được máy chủ, vui lòng thử lại."

    sealed class AuthResult {
        object Success : AuthResult()
        data class Failure(val message: String) : AuthResult()
    }

    sealed class SyncResult {
        data class Success(val pushed: Int, val pulled: Int) : SyncResult()
        data class Failure(val message: String) : SyncResult()
    }

    data class PhoneCheck(val exists: Boolean, val nickname: String?)

    data class AppNotification(
        val id: Long,
        val title: String,
        val body: String,
        val severity: String,
        val read: Boolean,
        val createdAt: String?,
    )

    data class AppCheck(
        val notifications: List<AppNotification>,
        val unreadNotifications: Int,
        val update: UpdateChecker.UpdateInfo?,
    )

    /** An answer the server gave with an error status; message is the server's own text. */
    class ServerError(message: String) : IOException(message)

    @Volatile var lastLiveRoomId: String? = null
    @Volatile var lastLiveKeyword: String? = null
    @Volatile var lastLivePlayersJson: String? = null
    /** The main thread's handler: it runs the heartbeat and every callback. */
    val liveHeartbeatHandler = Handler(Looper.getMainLooper())
    private var liveHeartbeat: LiveHeartbeatRunnable? = null

    private val network = Executors.newCachedThreadPool()
    private val syncExecutor = Executors.newSingleThreadExecutor()
    private val quickSyncQueued = AtomicBoolean(false)

    private fun api(path: String) = URL(DEFAULT_BASE + path)

    /** Runs work on a network thread and hands its result to callback on the main thread. */
    private fun <T> async(work: () -> T, callback: (T) -> Unit) {
        network.execute {
            val result = work()
            liveHeartbeatHandler.post { callback(result) }
        }
    }

    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * The one place that talks HTTP: JSON in and out, bearer token. A URL on the built-in server
     * goes to the server that `vgame.server` names, when set. An error status throws ServerError;
     * an outdated app version or a token the server no longer knows ends the session.
     */
    fun httpRequest(context: Context, url: URL, method: String, body: String?, token: String?): JSONObject {
        val appCtx = context.applicationContext
        val base = System.getProperty("vgame.server")
        val target = if (base != null && url.toString().startsWith(DEFAULT_BASE)) {
            URL(base.trimEnd('/') + url.toString().removePrefix(DEFAULT_BASE))
        } else url
        val conn = target.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            val pkg = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            conn.setRequestProperty("X-App-Version", PackageInfoCompat.getLongVersionCode(pkg).toString())
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (status < 400) return json
            val message = json.optString("error", "Máy chủ báo lỗi $status")
            if (message.contains("outdated_version")) {
                // forceLogout clears the stored error too, so the message is saved after it. Both
                // run on the main thread, before AuthActivity is created and reads the message.
                liveHeartbeatHandler.post {
                    AccountManager.forceLogout(appCtx)
                    AccountManager.saveErrorMessage(appCtx, message)
                }
            } else if (status == 401 && token != null) {
                liveHeartbeatHandler.post { AccountManager.forceLogout(appCtx) }
            }
            throw ServerError(message)
        } finally {
            conn.disconnect()
        }
    }

    /** null when the server cannot be reached. */
    fun checkPhone(activity: Activity, phone: String, callback: (PhoneCheck?) -> Unit) {
        val appCtx = activity.applicationContext
        val body = JSONObject().put("phone", phone).toString()
        async({
            runCatching {
                val answer = httpRequest(appCtx, api("/api/auth/check-phone"), "POST", body, null)
                PhoneCheck(answer.getBoolean("exists"), answer.text("nickname"))
            }.onFailure { Log.w(TAG, "Phone check failed", it) }.getOrNull()
        }, callback)
    }

    fun login(activity: Activity, phone: String, password: String, callback: (AuthResult) -> Unit) =
        authenticate(activity, "/api/auth/login", JSONObject().put("phone", phone).put("password", password), callback)

    fun register(activity: Activity, phone: String, nickname: String, password: String, callback: (AuthResult) -> Unit) =
        authenticate(
            activity,
            "/api/auth/register",
            JSONObject().put("phone", phone).put("nickname", nickname).put("password", password),
            callback
        )

    private fun authenticate(activity: Activity, path: String, body: JSONObject, callback: (AuthResult) -> Unit) {
        val appCtx = activity.applicationContext
        body.put("deviceId", DeviceIdentity.deviceId(appCtx)).put("deviceName", DeviceIdentity.deviceName())
        async({
            try {
                val account = httpRequest(appCtx, api(path), "POST", body.toString(), null)
                AccountManager.saveSession(
                    appCtx,
                    account.getString("phone"),
                    account.getString("nickname"),
                    account.getString("token"),
                    account.text("access"),
                    account.text("expiresAt"),
                    account.optBoolean("isVip"),
                    account.optBoolean("isManager")
                )
                AuthResult.Success
            } catch (e: Exception) {
                Log.w(TAG, "$path failed", e)
                AuthResult.Failure((e as? ServerError)?.message ?: UNREACHABLE)
            }
        }, callback)
    }

    /** The callback runs whether or not the server answered. */
    fun checkAccountStatus(activity: Activity, callback: () -> Unit) {
        val appCtx = activity.applicationContext
        async({ runCatching { refreshStatus(appCtx) } }) { callback() }
    }

    private fun refreshStatus(context: Context) {
        val token = AccountManager.token(context) ?: return
        val status = httpRequest(context, api("/api/account/status"), "GET", null, token)
        AccountManager.saveStatus(
            context,
            status.text("access"),
            status.text("expiresAt"),
            status.optBoolean("isVip"),
            status.optBoolean("isManager")
        )
    }

    /** The callback runs only when the server answered. */
    fun checkApp(activity: Activity, callback: (AppCheck) -> Unit) {
        val appCtx = activity.applicationContext
        async({ runCatching { fetchApp(appCtx) }.getOrNull() }) { it?.let(callback) }
    }

    private fun fetchApp(context: Context): AppCheck {
        val token = AccountManager.token(context) ?: throw IOException("No session")
        val answer = httpRequest(context, api("/api/app/check"), "GET", null, token)
        val items = answer.getJSONArray("notifications")
        val notifications = (0 until items.length()).map { i ->
            val n = items.getJSONObject(i)
            AppNotification(
                n.getLong("id"),
                n.optString("title"),
                n.optString("body"),
                n.optString("severity"),
                n.optBoolean("read"),
                n.text("createdAt")
            )
        }
        val update = answer.optJSONObject("update")?.let {
            UpdateChecker.UpdateInfo(it.getString("version"), it.optString("notes"), it.getString("url"))
        }
        return AppCheck(notifications, answer.getInt("unreadNotifications"), update)
    }

    fun checkNotificationsBlocking(context: Context) {
        val appCtx = context.applicationContext
        runCatching { NotifyHelper.showAdminNotifications(appCtx, fetchApp(appCtx).notifications) }
            .onFailure { Log.w(TAG, "Notification check failed", it) }
    }

    fun markNotificationRead(context: Context, id: Long) = send(context, "/api/notifications/$id/read", JSONObject())

    fun reportActivity(context: Context, opened: Boolean, event: String) =
        send(context, "/api/account/activity", JSONObject().put("opened", opened).put("event", event))

    fun reportRoundEnded(context: Context) =
        send(context, "/api/account/round-ended", JSONObject().put("roomId", lastLiveRoomId).put("keyword", lastLiveKeyword))

    /** A report with no answer to wait for; nothing is sent without a session. */
    private fun send(context: Context, path: String, body: JSONObject) {
        val appCtx = context.applicationContext
        val token = AccountManager.token(appCtx) ?: return
        network.execute {
            runCatching { httpRequest(appCtx, api(path), "POST", body.toString(), token) }
                .onFailure { Log.w(TAG, "$path failed", it) }
        }
    }

    /**
     * Keeps the live status for LiveHeartbeatRunnable, which sends it now and every 90 s after.
     */
    fun pushLiveStatus(context: Context, roomId: String?, keyword: String?, players: List<PlayerSeat>) {
        lastLiveRoomId = roomId
        lastLiveKeyword = keyword
        lastLivePlayersJson = JSONArray(players.map { JSONObject().put("seat", it.seatNumber).put("name", it.name) }).toString()
        liveHeartbeat?.let { liveHeartbeatHandler.removeCallbacks(it) }
        liveHeartbeat = LiveHeartbeatRunnable(context.applicationContext).also { liveHeartbeatHandler.post(it) }
    }

    /** Runs one sync in the background and hands its result to callback on the main thread. */
    fun sync(context: Context, callback: (SyncResult) -> Unit) {
        val appCtx = context.applicationContext
        syncExecutor.execute {
            // A sync that starts covers every change a queued quick sync was asked for.
            quickSyncQueued.set(false)
            val result = syncBlocking(appCtx)
            liveHeartbeatHandler.post { callback(result) }
        }
    }

    /** Calls made while a quick sync waits to start are folded into it. */
    fun scheduleQuickSync(context: Context) {
        if (quickSyncQueued.compareAndSet(false, true)) sync(context, SyncResultIgnorer)
    }

    /**
     * One sync: refresh the account status, then push new pairs, push verifications, pull the
     * server's changes and push rounds. Fails without a request when there is no session.
     */
    @Synchronized
    fun syncBlocking(context: Context): SyncResult {
        val appCtx = context.applicationContext
        val token = AccountManager.token(appCtx) ?: return SyncResult.Failure("Chưa đăng nhập")
        val repo = WordPairRepository.getInstance(appCtx)
        return try {
            // The server refuses data to an account that is no longer usable, so its status comes first.
            refreshStatus(appCtx)
            AccountManager.kickToAuthIfUnusable(appCtx)
            val pushed = Ref.IntRef()
            var batch = repo.getUnpushedPairs()
            while (batch.isNotEmpty()) {
                // A batch the server took only in part is left for the next sync.
                if (pushPairs(appCtx, token, "/api/pairs/push", batch, PushNewPairsCounter(repo, batch, pushed)) < batch.size) break
                batch = repo.getUnpushedPairs()
            }
            val verifications = repo.getPendingVerifications()
            if (verifications.isNotEmpty()) {
                pushPairs(appCtx, token, "/api/pairs/verify", verifications, PushVerificationsCounter(repo, verifications))
            }

            val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val changes = httpRequest(appCtx, api("/api/pairs/changes?since=${prefs.getLong("last_pull_at", 0)}"), "GET", null, token)
            val rows = changes.getJSONArray("pairs")
            for (i in 0 until rows.length()) {
                val p = rows.getJSONObject(i)
                repo.upsertFromServer(
                    p.getLong("id"),
                    p.getString("spyWord"),
                    p.getString("civilianWord"),
                    p.text("note"),
                    p.getLong("updatedAt"),
                    p.optBoolean("removed"),
                    p.text("source"),
                    if (p.isNull("verifiedAt")) null else p.getLong("verifiedAt")
                )
            }
            prefs.edit().putLong("last_pull_at", changes.getLong("serverTime")).apply()

            val sessions = repo.getUnpushedSessions()
            if (sessions.isNotEmpty()) {
                val body = JSONObject().put("sessions", JSONArray(sessions.map { s ->
                    JSONObject()
                        .put("remoteId", s.remoteId)
                        .put("roomId", s.roomId)
                        .put("keyword", s.keyword)
                        .put("pairWord", s.pairWord)
                        .put("players", s.playersJson?.let { JSONArray(it) })
                        .put("createdAt", s.createdAt)
                }))
                // The server answers one id per session, in order; a known remote id is updated.
                val ids = httpRequest(appCtx, api("/api/sessions/push"), "POST", body.toString(), token).getJSONArray("ids")
                repo.markSessionsRemoteIds(sessions.indices.filter { sessions[it].remoteId == null }.associate { sessions[it].id to ids.getLong(it) })
                repo.markSessionsPushed(sessions.filter { it.remoteId != null }.map { it.id })
            }

            SyncResult.Success(pushed.element, rows.length())
        } catch (e: Exception) {
            Log.w(TAG, "Sync failed", e)
            SyncResult.Failure((e as? ServerError)?.message ?: UNREACHABLE)
        }
    }

    /** Sends pairs and reports to onAccepted how many of the first ones the server took. */
    private fun pushPairs(context: Context, token: String, path: String, pairs: List<WordPair>, onAccepted: (Int) -> Unit): Int {
        val body = JSONObject().put("pairs", JSONArray(pairs.map {
            JSONObject()
                .put("remoteId", it.remoteId)
                .put("spyWord", it.spyWord)
                .put("civilianWord", it.civilianWord)
                .put("note", it.note)
                .put("createdAt", it.createdAt)
        }))
        val accepted = httpRequest(context, api(path), "POST", body.toString(), token).getInt("accepted")
        onAccepted(accepted)
        return accepted
    }
}
