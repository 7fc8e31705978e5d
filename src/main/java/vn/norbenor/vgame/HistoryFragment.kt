/*
 * Shows past game sessions with a total count, lets the user delete one session or all of them,
 * and shows a banner for the room in progress as read from StateBus. Deletes and loads run on the
 * repository's shared I/O executor, and their results come back through a main-looper Handler. The
 * requestId counter is shared by mutate, reload and onDestroyView: any later increment makes a
 * load that is still running skip its query or its UI update. The StateBus listener is active only
 * between onResume and onPause, and each resume renders the view again and reloads it.
 */
package vn.norbenor.vgame

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Future

/**
 * Lịch sử các ván đấu - CRUD thuần.
 *
 * Đây là MẶT CHIẾU DỮ LIỆU, không giữ state game nào; trạng thái ván đang chơi
 * chỉ được đọc từ [StateBus] để hiển thị.
 */
class HistoryFragment : Fragment(R.layout.fragment_history) {

    /**
     * Results from the I/O executor reach the views through this handler on the UI thread, and
     * onDestroyView clears its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reads the current view when a state arrives, so a change that arrives while no view exists
     * is ignored.
     */
    private val stateListener: (GameState) -> Unit = { state -> view?.let { renderLiveStatus(it, state) } }

    /**
     * Assigned in onViewCreated, so reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repo: WordPairRepository
    private lateinit var adapter: HistoryAdapter
    /**
     * Only the latest load is kept. cancel(false) does not interrupt a query that has already
     * started, so the requestId checks drop its result instead.
     */
    private var load: Future<*>? = null

    // Mỗi thay đổi tăng số này để bỏ qua kết quả tải cũ.
    @Volatile
    private var requestId = 0L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repo = WordPairRepository.getInstance(requireContext())

        // The delete callback looks up the current view when it runs instead of capturing this
        // one, and does nothing once the view is gone.
        adapter = HistoryAdapter { session ->
            this@HistoryFragment.view?.let { mutate(it) { repo.deleteSession(session.id) } }
        }
        view.findViewById<RecyclerView>(R.id.rvHistory).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@HistoryFragment.adapter
        }
        view.findViewById<View>(R.id.btnClearHistory).setOnClickListener {
            mutate(view) { repo.deleteAllSessions() }
        }

        // Renders the banner right away, because the listener is only added in onResume.
        renderLiveStatus(view, StateBus.state)
    }

    private fun renderLiveStatus(view: View, state: GameState) {
        val live = view.findViewById<TextView>(R.id.tvHistoryLive)
        val kw = state.keyword
        // Example: in a room with a keyword of only spaces, the banner stays hidden.
        if (state.isInRoom && !kw.isNullOrBlank()) {
            live.text = "● Đang chơi: $kw"
            live.visibility = View.VISIBLE
        } else {
            live.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        StateBus.addListener(stateListener)
        view?.let {
            renderLiveStatus(it, StateBus.state)
            reload(it)
        }
    }

    override fun onPause() {
        StateBus.removeListener(stateListener)
        super.onPause()
    }

    private fun mutate(view: View, action: () -> Unit) {
        // Increments first, so a load already running cannot show a list read before the delete.
        requestId++
        WordPairRepository.ioExecutor.execute {
            // A failure is only logged, and the reload still runs, so the list shows whatever the
            // repository now holds.
            runCatching(action).onFailure { Log.e(TAG, "Could not delete history", it) }
            // Reloads only if the same view instance is still attached; a recreated view reloads
            // in its own onResume.
            handler.post { if (this.view === view) reload(view) }
        }
    }

    private fun reload(view: View) {
        // Example: with requestId at 5 this load takes 6. If a delete or another reload raises it
        // to 7 before the post runs, this result is thrown away.
        val id = ++requestId
        load?.cancel(false)
        load = WordPairRepository.ioExecutor.submit {
            // Skips the query when this load was superseded before the executor started it.
            if (id != requestId) return@submit
            val result = runCatching {
                repo.getRecentSessions() to repo.countSessions()
            }
            handler.post {
                // Checks again on the main thread, because the id may have changed during the
                // query or the view may have been replaced.
                if (id != requestId || this.view !== view) return@post
                result
                    .onSuccess { (sessions, total) ->
                        adapter.submit(sessions)
                        // The total comes from countSessions, not from the size of the list shown.
                        view.findViewById<TextView>(R.id.tvHistoryCount).text = "$total ván"
                        view.findViewById<View>(R.id.tvHistoryEmpty).visibility =
                            if (sessions.isEmpty()) View.VISIBLE else View.GONE
                    }
                    .onFailure { Log.e(TAG, "Could not load history", it) }
            }
        }
    }

    override fun onDestroyView() {
        // Invalidates loads and mutate follow-ups that are still pending, before the view is torn
        // down.
        requestId++
        load?.cancel(false)
        load = null
        // Drops every queued post, including reloads posted by mutate, so none of them run against
        // a destroyed view.
        handler.removeCallbacksAndMessages(null)
        view?.findViewById<RecyclerView>(R.id.rvHistory)?.adapter = null
        super.onDestroyView()
    }

    private companion object {
        const val TAG = "HistoryFragment"
    }
}
