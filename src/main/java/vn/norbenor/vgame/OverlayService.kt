/*
 * A foreground service that draws one or two draggable floating windows over other apps and keeps
 * the main one in step with the game state. onCreate starts the foreground notification and adds
 * each bubble that is enabled in preferences through addBubble. addBubble inflates the bubble,
 * restores its saved position and wires its header to onHeaderTouch. onCreate then subscribes
 * render to StateBus and draws once. The bubble list and the running flag live in the companion so
 * other classes can ask about them, and onDestroy undoes onCreate.
 */
package vn.norbenor.vgame

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Shows the bubbles over the game: the main bubble (keyword, suggestions, auto-play settings) and
 * the cultivation bubble. Runs as a foreground service while the game is open.
 */
class OverlayService : Service() {

    /**
     * Both lateinit fields are set in onCreate before any bubble is added, because addBubble and
     * render use them.
     */
    private lateinit var windowManager: WindowManager
    private lateinit var settings: SharedPreferences
    /**
     * Only the main bubble is kept here. render draws into it and does nothing while it is null,
     * as when the main bubble is switched off.
     */
    private var main: BubbleState? = null
    /**
     * Held in one field so the same function object can be removed from StateBus in onDestroy.
     */
    private val stateListener: (GameState) -> Unit = { render(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so stopIfRunning can stop the service even when onCreate returns early below
        // with no bubbles.
        running = true
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Bubble", NotificationManager.IMPORTANCE_LOW))
        // startForeground comes before the overlay check, so the service is in the foreground even
        // when no bubble can be shown.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Bubble đang chạy")
                .build()
        )
        windowManager = getSystemService(WindowManager::class.java)
        settings = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Without the overlay permission no window is added and no listener is registered; the
        // service keeps running with only its notification.
        if (!Settings.canDrawOverlays(this)) return

        // The main-bubble switch is read from a different preferences file than the cultivation
        // switch, the same files BubbleFragment writes.
        if (getSharedPreferences("vgame_prefs", MODE_PRIVATE).getBoolean("overlay_enabled", true)) {
            main = addBubble(R.layout.overlay_bubble, "main_bubble", R.id.headerBar, R.id.panelExpanded).also { setupMain(it.view!!) }
        }
        if (settings.getBoolean("cultivation_bubble_enabled", false)) {
            // The cultivation bubble is kept in no field; it is reached only through the bubble
            // list, for dragging and for removal.
            val view = addBubble(R.layout.overlay_cultivation_bubble, "cultivation_bubble", R.id.cultivationHeaderBar, R.id.cultivationPanelExpanded).view!!
            view.findViewById<CompoundButton>(R.id.swAutoCollectCultivation).bindPref(settings, "auto_collect_cultivation", false)
            view.findViewById<CompoundButton>(R.id.swAutoBreakthrough).bindPref(settings, "auto_breakthrough", false)
        }
        StateBus.addListener(stateListener)
        render(StateBus.state)
    }

    override fun onDestroy() {
        StateBus.removeListener(stateListener)
        // A failed removal is ignored, so every bubble still gets its own removal attempt.
        bubbles.forEach { bubble -> bubble.view?.let { runCatching { windowManager.removeView(it) } } }
        bubbles.clear()
        main = null
        running = false
        super.onDestroy()
    }

    private fun addBubble(layout: Int, positionKey: String, header: Int, panel: Int): BubbleState {
        val bubble = BubbleState(positionKey)
        // Inflated with no parent because the window manager holds it as a root view.
        val view = LayoutInflater.from(this).inflate(layout, null)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = settings.getInt("${positionKey}_x", 0)
            // Default positions stack downwards: the first bubble starts at y 200 and the second
            // at 360, unless a position is saved under its key.
            y = settings.getInt("${positionKey}_y", 200 + 160 * bubbles.size)
        }
        bubble.view = view
        bubble.params = params
        // Only the header handles dragging and tapping; the panel is passed in so that a tap can
        // toggle it.
        view.findViewById<View>(header).setOnTouchListener { _, event -> onHeaderTouch(bubble, view.findViewById(panel), event) }
        windowManager.addView(view, params)
        bubbles += bubble
        return bubble
    }

    /** A move past the touch slop drags the bubble; a tap expands or collapses it. */
    private fun onHeaderTouch(bubble: BubbleState, panel: View, event: MotionEvent): Boolean {
        // params is null only before addBubble sets it, and then the touch is not consumed.
        val params = bubble.params ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                bubble.dragStartRawX = event.rawX
                bubble.dragStartRawY = event.rawY
                bubble.posStartX = params.x
                bubble.posStartY = params.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - bubble.dragStartRawX
                val dy = event.rawY - bubble.dragStartRawY
                // Compares the Manhattan distance with the slop. With a slop of 24 px, a move of
                // 10 right and 10 down (20) is still a tap, while 15 and 15 (30) starts a drag.
                // Once dragging has started, every move counts.
                if (!bubble.dragging && abs(dx) + abs(dy) < ViewConfiguration.get(this).scaledTouchSlop) return true
                bubble.dragging = true
                // The position follows the total offset from the down point rather than per-event
                // deltas, so rounding errors do not add up.
                params.x = bubble.posStartX + dx.toInt()
                params.y = bubble.posStartY + dy.toInt()
                windowManager.updateViewLayout(bubble.view, params)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (bubble.dragging) {
                    bubble.dragging = false
                    // Only the final position is saved, once per drag, under the bubble's own key.
                    settings.edit().putInt("${bubble.positionKey}_x", params.x).putInt("${bubble.positionKey}_y", params.y).apply()
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    bubble.expanded = !bubble.expanded
                    panel.visibility = if (bubble.expanded) View.VISIBLE else View.GONE
                }
            }
        }
        // Every event is consumed, so the header keeps receiving the moves and the up that follow
        // a down.
        return true
    }

    private fun setupMain(view: View) {
        // The suggestion list is capped at 260 dp, converted to pixels.
        view.findViewById<MaxHeightScrollView>(R.id.scrollSuggest).maxHeightPx = (260 * resources.displayMetrics.density).toInt()
        val tabs = mapOf(
            R.id.tabRealSuggest to R.id.contentSuggest,
            R.id.tabStandardKeyword to R.id.contentStandardKeyword,
            R.id.tabFuzzyKeyword to R.id.contentKeyword,
            R.id.tabAuto to R.id.contentAuto,
            R.id.tabAutoVote to R.id.contentAutoVote,
        )
        // A click shows the clicked tab at full opacity with its content visible, and dims every
        // other tab to half with its content hidden. No tab is selected here, so the layout
        // decides which content shows first.
        tabs.forEach { (tab, content) ->
            view.findViewById<View>(tab).setOnClickListener {
                tabs.forEach { (otherTab, otherContent) ->
                    view.findViewById<View>(otherTab).alpha = if (otherTab == tab) 1f else 0.5f
                    view.findViewById<View>(otherContent).visibility = if (otherContent == content) View.VISIBLE else View.GONE
                }
            }
        }
        // The keys and defaults are the ones AutoPlay reads.
        view.findViewById<CompoundButton>(R.id.swAutoReady).bindPref(settings, "auto_ready", true)
        view.findViewById<CompoundButton>(R.id.swAutoSit).bindPref(settings, "auto_sit", true)
        view.findViewById<CompoundButton>(R.id.swAutoFinish).bindPref(settings, "auto_finish", false)
        view.findViewById<CompoundButton>(R.id.swAutoCloseResult).bindPref(settings, "auto_close_result", true)
        view.findViewById<CompoundButton>(R.id.swAutoVote).bindPref(settings, "auto_vote", false)
        // Steps the vote threshold by 500 ms within 0 to 10000. From 0, minus stays at 0; from
        // 9800, plus gives 10000. It redraws at once so the label shows the new value.
        val stepThreshold = { delta: Int ->
            val ms = (settings.getInt("vote_time_threshold_ms", 0) + delta).coerceIn(0, VOTE_THRESHOLD_MAX_MS)
            settings.edit().putInt("vote_time_threshold_ms", ms).apply()
            render(StateBus.state)
        }
        view.findViewById<View>(R.id.btnVoteThresholdMinus).setOnClickListener { stepThreshold(-VOTE_THRESHOLD_STEP_MS) }
        view.findViewById<View>(R.id.btnVoteThresholdPlus).setOnClickListener { stepThreshold(VOTE_THRESHOLD_STEP_MS) }
    }

    private fun render(state: GameState) {
        val view = main?.view ?: return
        view.findViewById<TextView>(R.id.tvHeader).text = state.overlayHeader()
        view.findViewById<TextView>(R.id.tvBadge).text = state.matchCount().toString()
        val pairLines = { pairs: List<WordPair> -> pairs.joinToString("\n") { "${it.spyWord} — ${it.civilianWord}" } }
        // The suggestion text has the bulleted words first and then the verified pairs under their
        // heading, separated by a blank line. Empty parts are dropped, and if both are empty the
        // placeholder is shown.
        view.findViewById<TextView>(R.id.tvSuggestList).text = listOf(
            state.displayPairWords().joinToString("\n") { "• ${it.word}" },
            pairLines(state.verifiedPairs).takeIf { it.isNotEmpty() }?.let { "Đã xác minh:\n$it" }.orEmpty(),
        ).filter { it.isNotEmpty() }.joinToString("\n\n").ifEmpty { NO_SUGGESTION }
        view.findViewById<TextView>(R.id.tvStandardKeyword).text = pairLines(state.standardPairs).ifEmpty { NO_SUGGESTION }
        view.findViewById<TextView>(R.id.tvLiveSuggest).text = pairLines(state.fuzzySuggestions).ifEmpty { NO_SUGGESTION }
        view.findViewById<TextView>(R.id.tvVoteThreshold).text = "${settings.getInt("vote_time_threshold_ms", 0)} ms"

        // Vote target: none (-1) or one of the room's current players.
        val target = settings.getInt("vote_target_seat", -1)
        // The rows are rebuilt on every render: the random option with seat -1 comes first, then
        // one row per player. Tapping a row stores its seat and redraws, so the marker moves.
        val list = view.findViewById<LinearLayout>(R.id.llAllPlayers)
        list.removeAllViews()
        (listOf(-1 to "Ngẫu nhiên") + state.players.map { it.seatNumber to "Ghế ${it.seatNumber} · ${it.name}" }).forEach { (seat, label) ->
            list.addView(TextView(this).apply {
                // If the stored seat matches no current player, no row is marked.
                text = if (seat == target) "● $label" else "○ $label"
                setTextColor(if (seat == target) Color.parseColor("#FACC15") else Color.WHITE)
                setPadding(0, 6, 0, 6)
                setOnClickListener {
                    settings.edit().putInt("vote_target_seat", seat).apply()
                    render(StateBus.state)
                }
            })
        }
    }

    companion object {
        private const val PREFS = "vgame_overlay"
        private const val CHANNEL_ID = "overlay"
        private const val NOTIFICATION_ID = 1001
        private const val VOTE_THRESHOLD_STEP_MS = 500
        private const val VOTE_THRESHOLD_MAX_MS = 10_000
        private const val NO_SUGGESTION = "Chưa có gợi ý"

        /**
         * Volatile, so a read on any thread sees the latest write.
         */
        @Volatile
        private var running = false
        /**
         * Lives in the companion, shared with isDragging; copy-on-write lets it be iterated while
         * bubbles are added or removed.
         */
        private val bubbles = CopyOnWriteArrayList<BubbleState>()

        fun isRunning(): Boolean = running

        /** AutoPlay and the scan pause while any bubble is being dragged. */
        fun isDragging(): Boolean = bubbles.any { it.dragging }

        fun stopIfRunning(context: Context) {
            // Does nothing when the service is not running, so callers need no check of their own.
            if (running) context.stopService(Intent(context, OverlayService::class.java))
        }
    }
}

/** Shows a stored switch and writes each change back under the same key. */
internal fun CompoundButton.bindPref(prefs: SharedPreferences, key: String, default: Boolean, onChange: () -> Unit = {}) {
    // The stored value is set before the listener is attached, so this first setting writes
    // nothing back and does not call onChange.
    isChecked = prefs.getBoolean(key, default)
    setOnCheckedChangeListener { _, checked ->
        prefs.edit().putBoolean(key, checked).apply()
        onChange()
    }
}
