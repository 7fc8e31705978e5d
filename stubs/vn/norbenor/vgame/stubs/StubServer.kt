/*
 * Stand-in for the app's own server, which cannot be had here. A small HTTP server on loopback,
 * written from SyncManager's calls: it keeps accounts, tokens, pairs, rounds, notifications, live
 * status and reports in memory and answers from that state. A new account starts PENDING; nothing
 * here whitelists or extends an account (that is an admin's act: only test code does it, by
 * changing `accounts` directly). Point the app at it with the system property `vgame.server`.
 */
package vn.norbenor.vgame.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class StubServer : AutoCloseable {
    class Account(
        val phone: String,
        val nickname: String,
        val password: String,
        var deviceId: String,
        var deviceName: String,
        var access: String = "PENDING",
        var expiresAt: String? = null,
        var isVip: Boolean = false,
        var isManager: Boolean = false,
    )

    class Pair(
        val id: Long,
        val spyWord: String,
        val civilianWord: String,
        val note: String?,
        val pushedBy: String,
        var updatedAt: Long,
        var verifiedAt: Long? = null,
        var removed: Boolean = false,
        val source: String = "USER",
    )

    class Round(val id: Long, val phone: String, var body: JSONObject)

    class Notice(val id: Long, val phone: String, val title: String, val body: String, val severity: String, var read: Boolean = false) {
        val createdAt: String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    }

    private class Refused(val status: Int, message: String) : Exception(message)

    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, String>()
    val pairs = CopyOnWriteArrayList<Pair>()
    val rounds = CopyOnWriteArrayList<Round>()
    val notices = CopyOnWriteArrayList<Notice>()
    val liveStatus = ConcurrentHashMap<String, JSONObject>()
    val reports = CopyOnWriteArrayList<String>()

    /** Requests from an app whose X-App-Version is lower are refused with `outdated_version`. */
    @Volatile var minVersion = 0L
    /** `/api/app/check` offers this build to an app whose X-App-Version is lower. */
    @Volatile var latestVersion = 0L
    @Volatile var latestVersionName = ""
    @Volatile var latestNotes = ""
    @Volatile var latestUrl = ""

    private val ids = AtomicLong(0)
    private val clock = AtomicLong(0)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base address for `vgame.server`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Strictly increasing, so that a pull since a time never misses a change made in it. */
    fun now(): Long = clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }

    fun nextId(): Long = ids.incrementAndGet()

    private fun usable(a: Account): Boolean = when (a.access) {
        "WHITELISTED" -> true
        "PENDING", "BLACKLISTED" -> false
        else -> a.expiresAt?.let { Instant.parse(it).isAfter(Instant.now()) } ?: true
    }

    private fun accountJson(a: Account, token: String? = null) = JSONObject()
        .put("phone", a.phone)
        .put("nickname", a.nickname)
        .put("token", token)
        .put("access", a.access)
        .put("expiresAt", a.expiresAt)
        .put("isVip", a.isVip)
        .put("isManager", a.isManager)

    private fun login(a: Account, body: JSONObject): JSONObject {
        a.deviceId = body.optString("deviceId")
        a.deviceName = body.optString("deviceName")
        val token = UUID.randomUUID().toString()
        tokens[token] = a.phone
        return accountJson(a, token)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            200 to route(exchange)
        } catch (e: Refused) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Yêu cầu không hợp lệ: ${e.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val version = exchange.requestHeaders.getFirst("X-App-Version")?.toLongOrNull() ?: 0
        if (version < minVersion) throw Refused(426, "outdated_version: cần phiên bản $minVersion trở lên")
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val path = exchange.requestURI.path

        when (path) {
            "/api/auth/check-phone" -> {
                val a = accounts[body.getString("phone")]
                return JSONObject().put("exists", a != null).put("nickname", a?.nickname)
            }
            "/api/auth/register" -> {
                val phone = body.getString("phone")
                val nickname = body.getString("nickname")
                if (accounts.containsKey(phone)) throw Refused(409, "Số điện thoại này đã có tài khoản.")
                if (accounts.values.any { it.nickname == nickname }) throw Refused(409, "Nickname \"$nickname\" đã có người dùng.")
                val a = Account(phone, nickname, body.getString("password"), "", "")
                accounts[phone] = a
                return login(a, body)
            }
            "/api/auth/login" -> {
                val a = accounts[body.getString("phone")] ?: throw Refused(404, "Số điện thoại chưa có tài khoản.")
                if (a.password != body.getString("password")) throw Refused(403, "Sai mật khẩu, vui lòng thử lại.")
                return login(a, body)
            }
        }

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val a = token?.let { tokens[it] }?.let { accounts[it] } ?: throw Refused(401, "Phiên đăng nhập không còn hiệu lực.")
        when {
            path == "/api/account/status" -> return accountJson(a)
            path == "/api/app/check" -> {
                val mine = notices.filter { it.phone == a.phone }
                val update = if (latestVersion > version) {
                    JSONObject().put("version", latestVersionName).put("notes", latestNotes).put("url", latestUrl)
                } else null
                return JSONObject()
                    .put("notifications", JSONArray(mine.map {
                        JSONObject().put("id", it.id).put("title", it.title).put("body", it.body)
                            .put("severity", it.severity).put("read", it.read).put("createdAt", it.createdAt)
                    }))
                    .put("unreadNotifications", mine.count { !it.read })
                    .putOpt("update", update)
            }
            path.startsWith("/api/notifications/") && path.endsWith("/read") -> {
                val id = path.removePrefix("/api/notifications/").removeSuffix("/read").toLong()
                notices.filter { it.id == id && it.phone == a.phone }.forEach { it.read = true }
                return JSONObject()
            }
            path == "/api/account/activity" -> {
                reports += "${a.phone}:${body.getString("event")}"
                return JSONObject()
            }
            path == "/api/account/round-ended" -> {
                reports += "${a.phone}:round_ended"
                return JSONObject()
            }
        }

        // What follows is the service itself, for usable accounts only.
        if (!usable(a)) throw Refused(403, "Tài khoản chưa được kích hoạt hoặc đã hết hạn.")
        return when (path) {
            "/api/account/live-status" -> {
                liveStatus[a.phone] = body
                JSONObject()
            }
            "/api/pairs/push" -> {
                val list = body.getJSONArray("pairs")
                for (i in 0 until list.length()) {
                    val p = list.getJSONObject(i)
                    if (findPair(p.getString("spyWord"), p.getString("civilianWord")) == null) {
                        pairs += Pair(nextId(), p.getString("spyWord").trim(), p.getString("civilianWord").trim(),
                            if (p.isNull("note")) null else p.getString("note"), a.phone, now())
                    }
                }
                JSONObject().put("accepted", list.length())
            }
            "/api/pairs/verify" -> {
                val list = body.getJSONArray("pairs")
                var accepted = 0
                for (i in 0 until list.length()) {
                    val p = list.getJSONObject(i)
                    val pair = (if (p.isNull("remoteId")) null else pairs.firstOrNull { it.id == p.getLong("remoteId") && !it.removed })
                        ?: findPair(p.getString("spyWord"), p.getString("civilianWord"))
                        ?: break
                    pair.verifiedAt = now()
                    pair.updatedAt = pair.verifiedAt!!
                    accepted++
                }
                JSONObject().put("accepted", accepted)
            }
            "/api/pairs/changes" -> {
                val serverTime = now()
                val since = exchange.requestURI.query.orEmpty().substringAfter("since=", "0").toLong()
                JSONObject().put("serverTime", serverTime).put("pairs", JSONArray(pairs.filter { it.updatedAt >= since }.map {
                    JSONObject().put("id", it.id).put("spyWord", it.spyWord).put("civilianWord", it.civilianWord)
                        .put("note", it.note).put("updatedAt", it.updatedAt).put("removed", it.removed)
                        .put("source", it.source).put("verifiedAt", it.verifiedAt)
                }))
            }
            "/api/sessions/push" -> {
                val list = body.getJSONArray("sessions")
                val answered = (0 until list.length()).map { i ->
                    val s = list.getJSONObject(i)
                    val known = if (s.isNull("remoteId")) null else rounds.firstOrNull { it.id == s.getLong("remoteId") && it.phone == a.phone }
                    if (known != null) known.body = s else rounds += Round(nextId(), a.phone, s)
                    known?.id ?: rounds.last().id
                }
                JSONObject().put("ids", JSONArray(answered))
            }
            else -> throw Refused(404, "Không có $path")
        }
    }

    /** The same pair in either order, ignoring case, that is not removed. */
    private fun findPair(spy: String, civilian: String): Pair? = pairs.firstOrNull {
        !it.removed && setOf(it.spyWord.lowercase(), it.civilianWord.lowercase()) == setOf(spy.trim().lowercase(), civilian.trim().lowercase())
    }
}
