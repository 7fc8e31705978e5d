/*
 * Every 90 seconds, posts the live room, keyword and cached players to the server with the account
 * token, then re-posts itself on the shared handler.
 */
package vn.norbenor.vgame

import android.content.Context
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal class LiveHeartbeatRunnable(private val appCtx: Context) : Runnable {
    override fun run() {
        val roomId = SyncManager.lastLiveRoomId
        val kw = SyncManager.lastLiveKeyword
        val token = AccountManager.token(appCtx)
        // Even when this is skipped for lack of a room, keyword or token, the run still
        // reschedules below, so sending resumes once values appear.
        if ((roomId != null || kw != null) && token != null) {
            Thread {
                // Network errors and malformed player JSON are swallowed here.
                runCatching {
                    val body = JSONObject().apply {
                        if (roomId != null) put("roomId", roomId)
                        if (kw != null && kw.isNotBlank()) put("keyword", kw)
                        SyncManager.lastLivePlayersJson?.let { put("players", JSONArray(it)) }
                    }
                    SyncManager.httpRequest(
                        appCtx,
                        URL("https://vgame-server.example/api/account/live-status"),
                        "POST",
                        body.toString(),
                        token
                    )
                }
            }.start()
        }
        // Re-post itself every 90 seconds
        SyncManager.liveHeartbeatHandler.postDelayed(this, 90_000L)
    }
}
