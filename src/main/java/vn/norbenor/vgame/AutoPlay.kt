/*
 * Runs automatic taps on a game screen from an accessibility node tree. Each `tick` reads feature
 * flags, then tries its helpers in a fixed priority order: seat and ready, finish describing,
 * close result, vote, the breakthrough chain, then cultivation collect. It stops after the first
 * helper that dispatches a tap. Helpers find nodes by view id, built from the root's package name,
 * or by exact label text. Every tap goes through `tapPoint`, which allows one gesture at a time
 * with a minimum gap between accepted taps. Volatile fields carry timestamps and flags between
 * ticks, and `resetGestures` clears the seat, ready and vote parts of that state.
 */
package vn.norbenor.vgame

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Path
import android.graphics.Rect
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

/**
 * Being a Kotlin object, all fields below form one process-wide state shared by every caller of
 * `tick`.
 */
object AutoPlay {

    // Các ID được dùng:
    //   <package>:id/ready_btn             — nút "Sẵn sàng" (chỉ hiển thị khi user đã ngồi vào ghế).
    //   <package>:id/self_word_tv          — ô hiển thị từ khoá của chính user.
    //   <package>:id/invite_btn            — nút "Mời"; chỉ thử ngồi khi nút này hiển thị.
    //   <package>:id/<six|eight>_seat_<N>  — khung ghế theo chế độ phòng, N từ 1 đến 8.
    //   <package>:id/head_iv               — nút ngồi bên trong ghế trống.
    //   <package>:id/timer_tv              — đồng hồ đếm ngược khi bỏ phiếu.
    //   <package>:id/voice_finish_desc_btn — tự kết thúc phần mô tả khi tới lượt mình.
    //   <package>:id/vote_btn              — nút bỏ phiếu của từng ghế khi đang bầu.
    //   <package>:id/spy_dialog_close_btn  — nút đóng modal kết quả sau mỗi ván.
    private const val PREFS = "vgame_overlay"
    /**
     * After an accepted ready tap, another ready tap is refused until this many ms have passed,
     * unless the label stops reading as ready first.
     */
    private const val READY_RETRY_TIMEOUT_MS = 1400L
    /**
     * Once `sitAttempted` is set, seat taps are retried only after this interval; e.g. attempted
     * at 5000 means the next try is allowed from 6800.
     */
    private const val SIT_RETRY_TIMEOUT_MS = 1800L
    /**
     * Checked in `tapPoint` against the last accepted tap of any feature, so it throttles all
     * features together.
     */
    private const val MIN_TAP_GAP_MS = 300L
    /**
     * Calls closer than this to the last counted tick are dropped; `lastTick` only advances past
     * the flag checks.
     */
    private const val TICK_THROTTLE_MS = 35L
    /**
     * Upper bound on how long a dispatched gesture blocks new taps when no completion or cancel
     * callback arrives.
     */
    private const val GESTURE_WATCHDOG_MS = 350L
    /**
     * The three cooldowns apply per feature group and are measured from the tick in which that
     * group's helper returned true.
     */
    private const val CULTIVATION_TAP_COOLDOWN_MS = 250L
    private const val BREAKTHROUGH_TAP_COOLDOWN_MS = 1000L
    private const val VOTE_TAP_COOLDOWN_MS = 2000L
    private const val VOTE_TIME_THRESHOLD_MS_DEFAULT = 0  // 0 = chỉ bỏ phiếu khi đồng hồ ước tính về 0
    /**
     * With 3 taps spaced 400 ms apart, one vote call can block the calling thread for about 800 ms
     * in total.
     */
    private const val VOTE_TAP_REPEAT_COUNT = 3
    private const val VOTE_TAP_REPEAT_INTERVAL_MS = 400L
    /**
     * The remembered timer reading is dropped only after vote buttons have been absent for at
     * least this long.
     */
    private const val VOTE_TIMER_MISSING_RESET_MS = 500L
    /**
     * Depth 0 is the starting node, so the particle search covers 13 levels from the root, while
     * seat searches cover 7 levels below a seat.
     */
    private const val CULTIVATION_TREE_DEPTH = 12
    private const val MAX_TREE_DEPTH = 6
    /**
     * Cultivation, breakthrough and adventure helpers return false at once when the root package
     * is not in this set.
     */
    private val CULTIVATION_PACKAGES = setOf(
        "com.wejoy.weplay",
        "com.wejoy.weplay.lite"
    )

    // Tối đa một cử chỉ đang chạy. Tự hết hạn sau GESTURE_WATCHDOG_MS để không bị kẹt nếu callback không về.
    @Volatile private var activeGesture: GestureDescription? = null
    /**
     * Uptime ms at which `activeGesture` was set; together they drive the watchdog in
     * `isGestureInFlight`.
     */
    @Volatile private var gestureStartedAt = 0L

    /**
     * Expires the in-flight gesture by time alone; e.g. one started at 1000 still blocks at 1349
     * and is cleared on a check at 1350.
     */
    private fun isGestureInFlight(): Boolean {
        if (SystemClock.uptimeMillis() - gestureStartedAt >= GESTURE_WATCHDOG_MS) {
            activeGesture = null
        }
        return activeGesture != null
    }

    /**
     * Uptime ms of the last tick that passed the throttle.
     */
    @Volatile private var lastTick: Long = 0L
    @Volatile private var lastCultivationTapAt: Long = 0L
    @Volatile private var lastBreakthroughTapAt: Long = 0L
    /**
     * True after an accepted ready tap; cleared whenever the ready button label no longer reads as
     * ready.
     */
    @Volatile private var readyTapped = false
    @Volatile private var readyTappedAt = 0L
    /**
     * Set after a seat tap, cleared when the player is seen seated or the room state is reset.
     */
    @Volatile private var sitAttempted = false
    @Volatile private var sitAttemptedAt = 0L
    /**
     * Uptime ms when seat containers were first seen missing; 0 means they are currently present
     * or never missed.
     */
    @Volatile private var seatContainerMissingSinceAt = 0L
    /**
     * Set whenever the ready button is visible and cleared on room reset and in `resetGestures`.
     */
    @Volatile private var everSeatedThisRoom = false
    /**
     * Int.MIN_VALUE is a sentinel that no parsed timer reading equals, so the first reading always
     * counts as a change.
     */
    @Volatile private var lastVoteSecondsValue = Int.MIN_VALUE
    @Volatile private var lastVoteSecondsChangedAt = 0L
    /**
     * Uptime ms when vote buttons were first seen missing; 0 means they are visible.
     */
    @Volatile private var voteTimerMissingSinceAt = 0L
    @Volatile private var lastVoteTapAt: Long = 0L
    /**
     * Uptime ms of the last gesture the system accepted, used for the MIN_TAP_GAP_MS check.
     */
    @Volatile private var lastTapAcceptedAt: Long = 0L
    /**
     * Wall-clock ms when the result modal was first seen visible; 0 means not currently being
     * timed.
     */
    @Volatile private var resultDialogVisibleSinceAt: Long = 0L

    /**
     * Each callback clears `activeGesture` only when it reports the same gesture. A late callback
     * for an older gesture, arriving after the watchdog let a newer one start, leaves the newer
     * one in place.
     */
    private val gestureCallback = object : AccessibilityService.GestureResultCallback() {
        override fun onCompleted(gestureDescription: GestureDescription) {
            if (activeGesture == gestureDescription) activeGesture = null
        }

        override fun onCancelled(gestureDescription: GestureDescription) {
            if (activeGesture == gestureDescription) activeGesture = null
        }
    }

    // Xóa trạng thái cử chỉ, bỏ phiếu và ngồi ghế.
    fun resetGestures() {
        // Tick throttle, cooldown stamps, `lastVoteTapAt` and the result modal timer are left as
        // they are, so those limits keep applying after a reset.
        activeGesture = null
        lastVoteSecondsValue = Int.MIN_VALUE
        voteTimerMissingSinceAt = 0L
        sitAttempted = false
        sitAttemptedAt = 0L
        seatContainerMissingSinceAt = 0L
        everSeatedThisRoom = false
        readyTapped = false
        readyTappedAt = 0L
        lastTapAcceptedAt = 0L
    }

    /**
     * Returns after at most one accepted tap per call, because every helper that taps is followed
     * by `return`.
     */
    fun tick(service: AccessibilityService, root: AccessibilityNodeInfo) {
        // Both early returns sit before the throttle, so skipped calls do not move `lastTick`.
        if (OverlayService.isDragging()) return
        if (isGestureInFlight()) return

        // Cờ bật/tắt từng tính năng được đọc lại từ SharedPreferences mỗi tick.
        val prefs = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // By default ready, sit and result closing are on, while finish, cultivation, breakthrough
        // and vote are off.
        val enableReady = prefs.getBoolean("auto_ready", true)
        val enableSit = prefs.getBoolean("auto_sit", true)
        val enableFinish = prefs.getBoolean("auto_finish", false)
        val enableCloseResult = prefs.getBoolean("auto_close_result", true)
        val enableCultivation = prefs.getBoolean("auto_collect_cultivation", false)
        val enableBreakthrough = prefs.getBoolean("auto_breakthrough", false)
        val enableVote = prefs.getBoolean("auto_vote", false)

        // With every feature off, the tick ends before any timing state is touched.
        if (!enableReady && !enableSit && !enableFinish && !enableCloseResult && !enableCultivation
            && !enableBreakthrough && !enableVote) return

        val now = SystemClock.uptimeMillis()
        if (now - lastTick < TICK_THROTTLE_MS) return
        lastTick = now

        try {
            // The ready button only shows once the player is seated. Seat handling is skipped
            // while the player's own word is shown.
            if ((enableReady || enableSit) && !hasSelfWord(root)) {
                // Being seated is inferred from a visible `ready_btn`, not from the seat views.
                val seated = isSeated(root)
                if (seated) {
                    // Clearing this lets the next unseated period try a seat immediately rather
                    // than waiting out SIT_RETRY_TIMEOUT_MS.
                    sitAttempted = false
                    everSeatedThisRoom = true
                    // When no ready tap happens, control falls through to the later features in
                    // this same tick.
                    if (enableReady && tryPressReady(service, root)) return
                } else {
                    if (enableSit) {
                        // Seat containers can vanish briefly; room state is only reset after
                        // they have been missing for 1.5 s.
                        if (!hasSeatContainer(root)) {
                            // Example: containers missing first at 1000 and still missing at 2500
                            // means the room flags are reset on that tick and the timer restarts.
                            if (seatContainerMissingSinceAt == 0L) {
                                seatContainerMissingSinceAt = now
                            } else if (now - seatContainerMissingSinceAt >= 1500L) {
                                sitAttempted = false
                                everSeatedThisRoom = false
                                seatContainerMissingSinceAt = 0L
                            }
                        } else {
                            // Any sighting of a container cancels the pending room reset.
                            seatContainerMissingSinceAt = 0L
                            val canRetrySit = !sitAttempted || now - sitAttemptedAt >= SIT_RETRY_TIMEOUT_MS
                            // `trySitEmptySeat` also sets these fields itself on success; the
                            // return ends the tick.
                            if (canRetrySit && trySitEmptySeat(service, root)) {
                                sitAttempted = true
                                sitAttemptedAt = now
                                return
                            }
                        }
                    }
                }
            }

            // Taps the first visible matching node, with no text check.
            if (enableFinish) {
                if (tryFinishDescribing(service, root)) return
            }

            if (enableCloseResult) {
                if (tryCloseResultDialog(service, root)) return
            }

            if (enableVote) {
                // The cooldown uses this tick's start time, taken before `tapVoteButton` may
                // sleep, so part of the 2 s wait can pass while taps are still repeating.
                if (now - lastVoteTapAt >= VOTE_TAP_COOLDOWN_MS) {
                    if (tryAutoVote(service, root)) {
                        lastVoteTapAt = now
                        return
                    }
                }
            }

            if (enableBreakthrough) {
                if (now - lastBreakthroughTapAt >= BREAKTHROUGH_TAP_COOLDOWN_MS) {
                    // The `||` chain short-circuits, so at most one of these taps per tick.
                    // Reward, continue and adventure dialogs are checked before `tryBreakthrough`
                    // presses upgrade again.
                    if (tryBreakthroughRewardConfirmation(service, root) || tryBreakthroughContinue(service, root) ||
                        tryAdventureConfirmation(service, root) || tryAdventureChoice(service, root) ||
                        tryBreakthrough(service, root)) {
                        lastBreakthroughTapAt = now
                        return
                    }
                }
            }

            if (enableCultivation) {
                if (now - lastCultivationTapAt >= CULTIVATION_TAP_COOLDOWN_MS) {
                    if (tryCollectCultivation(service, root)) {
                        lastCultivationTapAt = now
                        return
                    }
                }
            }
        } catch (t: Throwable) {
            // Fault-tolerance: never crash the Accessibility service.
        }
    }

    /**
     * Full resource ids come from the root's package name; Kotlin renders a null package name as
     * "null" in the template.
     */
    private fun idOf(root: AccessibilityNodeInfo, name: String): String =
        "${root.packageName}:id/$name"

    // --- Auto Ready ---

    private fun isSeated(root: AccessibilityNodeInfo): Boolean {
        // `ready_btn` chỉ hiển thị khi user đã ngồi vào ghế.
        val readyNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "ready_btn"))
        // `== true` maps a null result list to false; nodes are recycled after their visibility is
        // read.
        val seated = readyNodes?.any { it.isVisibleToUser } == true
        readyNodes?.forEach { it.recycle() }
        return seated
    }

    private fun hasSelfWord(root: AccessibilityNodeInfo): Boolean {
        val wordNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "self_word_tv"))
        // A word counts only when its view is visible and has non-blank text.
        val has = wordNodes?.any { it.isVisibleToUser && !it.text.isNullOrBlank() } == true
        wordNodes?.forEach { it.recycle() }
        return has
    }

    private fun hasSeatContainer(root: AccessibilityNodeInfo): Boolean {
        // Checks up to 16 ids, both prefixes for seats 1 to 8, and returns at the first visible
        // one.
        for (prefix in listOf("six_seat_", "eight_seat_")) {
            for (i in 1..8) {
                val nodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "$prefix$i"))
                val found = nodes?.any { it.isVisibleToUser } == true
                nodes?.forEach { it.recycle() }
                if (found) return true
            }
        }
        return false
    }

    private fun tryPressReady(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        val nodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "ready_btn")) ?: return false
        // Only the first visible and clickable node is considered; the others are just recycled.
        val btn = nodes.firstOrNull { it.isVisibleToUser && it.isClickable } ?: return false
        try {
            // Chỉ chạm khi nút là "Sẵn sàng", không phải "Hủy"/"Cancel".
            val txt = btn.text?.toString()?.trim()?.lowercase(Locale.getDefault()) ?: return false
            // Clearing `readyTapped` on any other label means that when the button returns to
            // ready after a cancel, it can be tapped on the very next tick.
            if (!txt.contains("sẵn sàng") || txt.contains("hủy") || txt.contains("cancel")) {
                readyTapped = false
                return false
            }

            val now = SystemClock.uptimeMillis()
            // Example: tapped at 2000, so this returns false until 3400 while the label still
            // reads as ready.
            if (readyTapped && now - readyTappedAt < READY_RETRY_TIMEOUT_MS) return false
            val tapped = tapNode(service, btn)
            // The flag and time are recorded only when `tapPoint` accepted the gesture.
            if (tapped) {
                readyTapped = true
                readyTappedAt = now
            }
            return tapped
        } finally {
            // The recycle in `finally` also covers `btn`, since it is an element of `nodes`.
            nodes.forEach { it.recycle() }
        }
    }

    // --- Auto Finish Describing ---

    private fun tryFinishDescribing(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        val nodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "voice_finish_desc_btn")) ?: return false
        // The button stays in the layout but hidden while it is not the player's turn.
        val btn = nodes.firstOrNull { it.isVisibleToUser } ?: return false
        try {
            // Whether a tap happens depends only on visibility and the `tapPoint` gates, with no
            // cooldown of its own.
            return tapNode(service, btn)
        } finally {
            nodes.forEach { it.recycle() }
        }
    }

    // --- Auto close the per-game result modal ---
    // Modal kết quả xuất hiện cuối mỗi ván; chỉ chạm nút đóng `spy_dialog_close_btn`
    // sau khi modal đã hiển thị ít nhất 700 ms.
    private fun tryCloseResultDialog(
        service: AccessibilityService,
        root: AccessibilityNodeInfo,
    ): Boolean {
        // A null result list returns without touching the timer, while an empty list resets it on
        // the next line.
        val nodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "spy_dialog_close_btn")) ?: return false
        // A modal that is gone, like a hidden one, restarts the 700 ms wait for the next sighting.
        val btn = nodes.firstOrNull() ?: run { resultDialogVisibleSinceAt = 0L; return false }
        try {
            if (!btn.isVisibleToUser) {
                resultDialogVisibleSinceAt = 0L
                return false
            }
            // Thời gian hiển thị được đo theo đồng hồ hệ thống (wall clock).
            val nowMs = System.currentTimeMillis()
            // The first sighting only starts the timer; the tap can happen on a later tick at the
            // earliest.
            if (resultDialogVisibleSinceAt == 0L) {
                resultDialogVisibleSinceAt = nowMs
                return false
            }

            // Example: first seen at T, a tick at T+650 waits, and one at T+700 or later taps. The
            // timer is reset before the tap, even when `tapPoint` refuses it, so the next sighting
            // starts a fresh wait.
            return if (nowMs - resultDialogVisibleSinceAt >= 700L) {
                resultDialogVisibleSinceAt = 0L
                tapNode(service, btn)
            } else {
                false
            }
        } finally {
            nodes.forEach { it.recycle() }
        }
    }

    // --- Auto Vote ---
    // Chỉ bỏ phiếu khi thời gian còn lại ước tính không vượt quá `vote_time_threshold_ms`.
    private fun tryAutoVote(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        val prefs = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val voteBtnNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "vote_btn"))
        // `orEmpty` turns a null lookup into an empty list, so missing ids and hidden buttons are
        // treated the same.
        val visibleEnabledVotes = voteBtnNodes?.filter { it.isVisibleToUser && it.isClickable }.orEmpty()

        val now = SystemClock.uptimeMillis()
        // Example: buttons missing from 8000 means that at 8500 or later the stored reading is
        // forgotten, and the next timer value is treated as new. The missing-since stamp stays set
        // until buttons reappear.
        if (visibleEnabledVotes.isEmpty()) {
                // Chỉ quên giá trị đồng hồ khi nút bỏ phiếu đã biến mất đủ lâu.
                if (voteTimerMissingSinceAt == 0L) {
                    voteTimerMissingSinceAt = now
                } else if (now - voteTimerMissingSinceAt >= VOTE_TIMER_MISSING_RESET_MS) {
                    lastVoteSecondsValue = Int.MIN_VALUE
                }
            return false
        }
        // Visible buttons cancel any pending forget of the timer reading.
        voteTimerMissingSinceAt = 0L

        // Đọc số giây còn lại đầu tiên trong văn bản của đồng hồ.
        val timerNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "timer_tv"))
        // Only the first `timer_tv` node is read, and its visibility is not checked.
        val timerText = timerNodes?.firstOrNull()?.text?.toString()
        // Takes the first run of digits with an optional minus sign; e.g. "12s" yields 12 and a
        // text with no digits yields null.
        val secondsLeft = timerText?.let { Regex("-?\\d+").find(it)?.value?.toIntOrNull() }
        timerNodes?.forEach { it.recycle() }

        if (secondsLeft == null) {
            visibleEnabledVotes.forEach { it.recycle() }
            return false
        }

        // Ghi lại thời điểm số giây đổi để ước tính phần mili giây còn lại trong giây hiện tại.
        if (secondsLeft != lastVoteSecondsValue) {
            lastVoteSecondsValue = secondsLeft
            lastVoteSecondsChangedAt = now
        }
        val elapsed = now - lastVoteSecondsChangedAt
        // Example: 3 first seen at 10000 gives 2600 ms left at a tick at 10400. With the default
        // threshold 0, a reading of 1 qualifies after 1000 ms, and a reading of 0 or below
        // qualifies at once.
        val estimatedMsLeft = ((secondsLeft * 1000L) - elapsed).coerceAtLeast(0L)

        val thresholdMs = prefs.getInt("vote_time_threshold_ms", VOTE_TIME_THRESHOLD_MS_DEFAULT)
        if (estimatedMsLeft > thresholdMs) {
            visibleEnabledVotes.forEach { it.recycle() }
            return false
        }

        // Ưu tiên ghế đã chọn (`vote_target_seat`); nếu ghế đó không có nút bỏ phiếu thì chọn ngẫu nhiên.
        val targetSeat = prefs.getInt("vote_target_seat", -1)
        if (targetSeat >= 1) {
            for (prefix in listOf("six_seat_", "eight_seat_")) {
                val seatNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "$prefix$targetSeat"))
                // Only the first container node is searched, for a descendant whose id ends in
                // `vote_btn`, down to MAX_TREE_DEPTH levels.
                val targeted = seatNodes?.firstOrNull()?.let { findDescendantByIdSuffix(it, "vote_btn", 0) }
                // The preferred seat is tapped only when its vote button is visible and clickable;
                // otherwise the other seat layout, then the random pick, is tried.
                if (targeted != null && targeted.isVisibleToUser && targeted.isClickable) {
                    // The shared list is recycled before the blocking tap, so only `targeted` and
                    // the seat nodes remain in use.
                    visibleEnabledVotes.forEach { it.recycle() }
                    val result = try {
                        tapVoteButton(service, targeted)
                    } finally {
                        targeted.recycle()
                    }
                    seatNodes?.forEach { it.recycle() }
                    return result
                }
                targeted?.recycle()
                seatNodes?.forEach { it.recycle() }
            }
        }

        // The earlier empty check guarantees the list has at least one element here.
        val voteButton = visibleEnabledVotes[Random.nextInt(visibleEnabledVotes.size)]
        try {
            return tapVoteButton(service, voteButton)
        } finally {
            visibleEnabledVotes.forEach { it.recycle() }
        }
    }

    private fun tapVoteButton(service: AccessibilityService, btn: AccessibilityNodeInfo): Boolean {
        // Bounds are read once, so every repeat taps the original centre even if the button moves
        // between taps.
        val r = Rect().also(btn::getBoundsInScreen)
        var tapped = false

        // Each repeat passes through the `tapPoint` gates. The 400 ms spacing is above both
        // MIN_TAP_GAP_MS and the 350 ms watchdog, so later taps are not refused for timing alone.
        repeat(VOTE_TAP_REPEAT_COUNT) { index ->
            if (tapPoint(service, r.centerX().toFloat(), r.centerY().toFloat())) {
                tapped = true
            }

            // No sleep after the last tap, so the call blocks at most two intervals.
            if (index == VOTE_TAP_REPEAT_COUNT - 1) return@repeat
            Thread.sleep(VOTE_TAP_REPEAT_INTERVAL_MS)

            // Dừng lặp nếu không làm mới được nút hoặc nút không còn hiển thị/bấm được.
            val refreshed = runCatching { btn.refresh() }.getOrDefault(false)
            if (!refreshed || !btn.isVisibleToUser || !btn.isClickable) {
                return tapped
            }
        }

        // True when at least one of the repeats was accepted.
        return tapped
    }

    // --- Auto Find Empty Seat + sit on it ---

    private fun trySitEmptySeat(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        // A visible ready button means the player is already seated, so no seat is tapped.
        if (hasVisibleReadyButton(root)) {
            return false
        }

        val inviteNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "invite_btn"))
        // The invite label is normalized first, so extra spaces or a trailing variation selector
        // still match "Mời".
        val canSit = inviteNodes?.any {
            it.isVisibleToUser && it.isClickable && isInviteText(normalizeSeatText(it.text))
        } == true
        inviteNodes?.forEach { it.recycle() }
        if (!canSit) {
            return false
        }

        // Seat number is the outer loop and layout prefix the inner one, so the lowest-numbered
        // empty seat wins across both layouts.
        for (i in 1..8) {
            for (prefix in listOf("six_seat_", "eight_seat_")) {
                val nodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "$prefix$i"))
                
                if (nodes != null) {
                    val seat = nodes.firstOrNull { it.isVisibleToUser }
                    if (seat != null) {
                        try {
                            // A `continue` from inside this `try` still runs the `finally`, so the
                            // lookup list is recycled before the next id.
                            if (!seat.isVisibleToUser || !isSeatEmpty(seat)) {
                                continue
                            }

                            // The tap target is the `head_iv` inside the seat, not the seat
                            // container itself.
                            val headIv = findDescendantByIdSuffix(seat, "head_iv", 0)
                            val target = headIv?.takeIf { it.isVisibleToUser && it.isClickable }
                            val tapped = target != null && target.isVisibleToUser && target.isClickable &&
                                tapNode(service, target)
                            target?.recycle()

                            // These stamps are set here and again by `tick`, and both writes hold
                            // the same meaning.
                            if (tapped) {
                                sitAttempted = true
                                sitAttemptedAt = SystemClock.uptimeMillis()
                                return true
                            }
                        } finally {
                            nodes.forEach { it.recycle() }
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Same test as `isSeated`, kept as a separate guard inside the seat logic.
     */
    private fun hasVisibleReadyButton(root: AccessibilityNodeInfo): Boolean {
        val readyNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "ready_btn"))
        val visible = readyNodes?.any { it.isVisibleToUser } == true
        readyNodes?.forEach { it.recycle() }
        return visible
    }

    // --- Auto Collect Cultivation Rewards and Breakthrough ---

    private fun tryCollectCultivation(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        if (root.packageName?.toString() !in CULTIVATION_PACKAGES) {
            return false
        }
        if (!isCultivationScreen(root)) {
            return false
        }

        // Only the first `decor_effect_iv` node is used, and its bounds are copied before the list
        // is recycled so the Rect stays valid.
        val decorNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "decor_effect_iv")) ?: return false
        val decor = decorNodes.firstOrNull() ?: return false
        val decorBounds = Rect().also(decor::getBoundsInScreen)
        decorNodes.forEach { it.recycle() }

        // Searches the whole tree from the root, not just under the decor node, and keeps only
        // hits whose centre falls inside the decor bounds.
        val candidate = findCultivationParticle(root, decorBounds, 0) ?: return false
        try {
            return tapNode(service, candidate)
        } finally {
            // The candidate is a copy made with `obtain`, so it is recycled separately from the
            // tree nodes.
            candidate.recycle()
        }
    }

    /**
     * Prefers the `upgrade_iv` button and falls back to a label lookup only when no visible,
     * clickable upgrade node exists.
     */
    private fun tryBreakthrough(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        if (root.packageName?.toString() !in CULTIVATION_PACKAGES) {
            return false
        }
        if (!isCultivationScreen(root)) {
            return false
        }

        val upgradeNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "upgrade_iv"))
        try {
            val upgradeButton = upgradeNodes?.firstOrNull { it.isVisibleToUser && it.isClickable }
            // If the upgrade button is found but `tapPoint` refuses, this returns false without
            // trying the label.
            if (upgradeButton != null) {
                return tapNode(service, upgradeButton)
            }
        } finally {
            upgradeNodes?.forEach { it.recycle() }
        }

        // Fallback: locate via the "Bứt phá" (breakthrough) label.
        val labelNodes = root.findAccessibilityNodeInfosByText("Bứt phá") ?: return false
        val button = labelNodes.firstOrNull {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Bứt phá", ignoreCase = true) == true
        } ?: return false
        try {
            return tapNode(service, button)
        } finally {
            labelNodes.forEach { it.recycle() }
        }
    }

    /**
     * Taps the confirm button only while a visible `title_tv1` reads exactly as the reward title,
     * ignoring case.
     */
    private fun tryBreakthroughRewardConfirmation(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        if (root.packageName?.toString() !in CULTIVATION_PACKAGES) {
            return false
        }

        val titleNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "title_tv1"))
        val isRewardModal = titleNodes?.any {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Phần thưởng bứt phá", ignoreCase = true) == true
        } == true
        titleNodes?.forEach { it.recycle() }

        if (!isRewardModal) {
            return false
        }

        val okNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "ok_btn")) ?: return false
        val okButton = okNodes.firstOrNull {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Xác nhận", ignoreCase = true) == true
        } ?: return false
        try {
            return tapNode(service, okButton)
        } finally {
            okNodes.forEach { it.recycle() }
        }
    }

    private fun tryBreakthroughContinue(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        if (root.packageName?.toString() !in CULTIVATION_PACKAGES) {
            return false
        }

        // The id is matched as written, and the label must equal the prompt text after trimming.
        val continueNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "continu_tv")) ?: return false
        val continueButton = continueNodes.firstOrNull {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Ấn để tiếp tục", ignoreCase = true) == true
        } ?: return false
        try {
            return tapNode(service, continueButton)
        } finally {
            continueNodes.forEach { it.recycle() }
        }
    }

    /**
     * Picks one of the visible, non-empty `select_tv` options at random, but only when at least
     * two exist.
     */
    private fun tryAdventureChoice(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        if (root.packageName?.toString() !in CULTIVATION_PACKAGES) {
            return false
        }

        val titleNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "normal_tl_title_tv"))
        val isAdventure = titleNodes?.any {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Phiêu lưu mạo hiểm", ignoreCase = true) == true
        } == true
        titleNodes?.forEach { it.recycle() }
        if (!isAdventure) {
            return false
        }

        val choiceNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "select_tv")).orEmpty()
        val choices = choiceNodes.filter { it.isVisibleToUser && !it.text.isNullOrBlank() }
        if (choices.size < 2) {
            choiceNodes.forEach { it.recycle() }
            return false
        }

        val choice = choices[Random.nextInt(choices.size)]
        try {
            return tapNode(service, choice)
        } finally {
            choiceNodes.forEach { it.recycle() }
        }
    }

    /**
     * Same pattern as the reward confirmation, but keyed on `tl_title_tv` and an OK button with a
     * different label.
     */
    private fun tryAdventureConfirmation(service: AccessibilityService, root: AccessibilityNodeInfo): Boolean {
        if (root.packageName?.toString() !in CULTIVATION_PACKAGES) {
            return false
        }

        val titleNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "tl_title_tv"))
        val isAdventureResult = titleNodes?.any {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Phiêu lưu mạo hiểm", ignoreCase = true) == true
        } == true
        titleNodes?.forEach { it.recycle() }
        if (!isAdventureResult) {
            return false
        }

        val okNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "ok_btn")) ?: return false
        val okButton = okNodes.firstOrNull {
            it.isVisibleToUser && it.text?.toString()?.trim()?.equals("Đã hiểu", ignoreCase = true) == true
        } ?: return false
        try {
            return tapNode(service, okButton)
        } finally {
            okNodes.forEach { it.recycle() }
        }
    }

    /**
     * Any `title_tv` node whose trimmed text starts with the screen title qualifies; visibility is
     * not checked.
     */
    private fun isCultivationScreen(root: AccessibilityNodeInfo): Boolean {
        val titleNodes = root.findAccessibilityNodeInfosByViewId(idOf(root, "title_tv")) ?: return false
        try {
            return titleNodes.any { it.text?.toString()?.trim()?.startsWith("Kỷ nguyên hỗn loạn") == true }
        } finally {
            titleNodes.forEach { it.recycle() }
        }
    }

    /**
     * Depth-first search for an unnamed, clickable, visible ImageView of roughly square size.
     * Example: 140×130 passes (difference 10), while 100×130 fails (difference 30).
     */
    private fun findCultivationParticle(node: AccessibilityNodeInfo, decorBounds: Rect, depth: Int): AccessibilityNodeInfo? {
        if (depth > CULTIVATION_TREE_DEPTH) {
            return null
        }

        val bounds = Rect().also(node::getBoundsInScreen)
        val isImageView = node.className?.toString() == "android.widget.ImageView"
        val hasSquareBounds = bounds.width() in 100..180 &&
            bounds.height() in 100..180 &&
            abs(bounds.width() - bounds.height()) <= 20
        val isCollectHotspot = isImageView &&
            node.viewIdResourceName.isNullOrEmpty() &&
            node.isClickable &&
            node.isVisibleToUser &&
            hasSquareBounds &&
            decorBounds.contains(bounds.centerX(), bounds.centerY())

        if (isCollectHotspot) {
            // Returns a copy, because the node itself may be a child that the caller's loop
            // recycles.
            return AccessibilityNodeInfo.obtain(node)
        }

        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            try {
                val match = findCultivationParticle(child, decorBounds, depth + 1)
                if (match != null) {
                    return match
                }
            } finally {
                // Each child is recycled after its subtree is searched, including when a match was
                // found inside it.
                child.recycle()
            }
        }
        return null
    }

    /**
     * A seat with no visible empty label in its first 7 levels counts as occupied.
     */
    private fun isSeatEmpty(seat: AccessibilityNodeInfo): Boolean {
        val textNode = findDescendantByText(seat, 0) ?: return false
        val text = normalizeSeatText(textNode.text)
        textNode.recycle()
        return text.equals("Trống", ignoreCase = true) || text.equals("Empty", ignoreCase = true)
    }

    /**
     * Collapses whitespace runs to one space and removes U+FE0F; null becomes an empty string.
     */
    private fun normalizeSeatText(value: CharSequence?): String {
        return value
            ?.toString()
            ?.trim()
            ?.replace(Regex("\\s+"), " ")
            ?.replace("\uFE0F", "")
            ?: ""
    }

    private fun isInviteText(text: String): Boolean {
        // Accepts the bare word or the word followed by a space and more text, ignoring case.
        return text.equals("Mời", ignoreCase = true) || text.startsWith("Mời ", ignoreCase = true)
    }

    // Tìm nhãn "Trống"/"Empty" đang hiển thị trong cây con của ghế.
    private fun findDescendantByText(node: AccessibilityNodeInfo?, depth: Int): AccessibilityNodeInfo? {
        // Returns the matching node itself, not a copy; child nodes it passes over are not
        // recycled here.
        if (node == null || depth > MAX_TREE_DEPTH) return null

        if (node.isVisibleToUser) {
            val text = normalizeSeatText(node.text)
            if (text.equals("Trống", ignoreCase = true) || text.equals("Empty", ignoreCase = true)) {
                return node
            }
        }

        for (i in 0 until node.childCount) {
            val match = findDescendantByText(node.getChild(i), depth + 1)
            if (match != null) return match
        }

        return null
    }

    /**
     * Compares only the text after the last '/', so "pkg:id/vote_btn" matches "vote_btn"; a node
     * with no id never matches a non-empty suffix. A match can be the starting node itself.
     */
    private fun findDescendantByIdSuffix(node: AccessibilityNodeInfo?, idSuffix: String, depth: Int): AccessibilityNodeInfo? {
        if (node == null || depth > MAX_TREE_DEPTH) return null

        val viewId = node.viewIdResourceName.orEmpty().substringAfterLast('/')
        if (viewId == idSuffix) {
            return node
        }

        for (i in 0 until node.childCount) {
            val match = findDescendantByIdSuffix(node.getChild(i), idSuffix, depth + 1)
            if (match != null) return match
        }

        return null
    }

    /**
     * Unlike the suffix search, this compares the full resource name and also requires the node to
     * be clickable.
     */
    private fun findDescendantById(node: AccessibilityNodeInfo, idSuffix: String, depth: Int): AccessibilityNodeInfo? {
        if (depth > MAX_TREE_DEPTH) return null
        if (node.viewIdResourceName == idSuffix && node.isClickable) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val match = findDescendantById(child, idSuffix, depth + 1)
            if (match != null) return match
        }
        return null
    }

    // --- gesture helpers (shared) ---

    private fun tapNode(service: AccessibilityService, node: AccessibilityNodeInfo): Boolean {
        // Taps the centre of the node's screen bounds.
        val r = Rect().also(node::getBoundsInScreen)
        return tapPoint(service, r.centerX().toFloat(), r.centerY().toFloat())
    }

    private fun tapPoint(service: AccessibilityService, x: Float, y: Float): Boolean {
        val now = SystemClock.uptimeMillis()

        // Không chạm khi đang kéo overlay, đang có cử chỉ khác, hoặc chưa đủ MIN_TAP_GAP_MS từ lần chạm trước.
        if (OverlayService.isDragging() || isGestureInFlight() || now - lastTapAcceptedAt < MIN_TAP_GAP_MS) {
            return false
        }

        // Bỏ qua toạ độ không hợp lệ (cả hai đều <= 0).
        if (x <= 0f && y <= 0f) return false

        val path = Path().apply { moveTo(x, y) }
        // A single-point path held for 100 ms from time 0 acts as one press at that point.
        val stroke = GestureDescription.StrokeDescription(path, 0, 100)
        val gesture = GestureDescription.Builder().addStroke(stroke).build()

        // The gesture is recorded before dispatch, so a callback that arrives quickly still finds
        // it as the active gesture.
        activeGesture = gesture
        gestureStartedAt = now

        return try {
            val dispatched = service.dispatchGesture(gesture, gestureCallback, null)
            if (!dispatched) {
                activeGesture = null
            } else {
                // The gap timer starts only for gestures the system accepted; a rejected dispatch
                // leaves the next tap free to try at once.
                lastTapAcceptedAt = now
            }
            dispatched
        } catch (t: RuntimeException) {
            // Clearing first keeps a failed dispatch from blocking taps until the watchdog
            // expires; the rethrown error is caught in `tick`.
            activeGesture = null
            throw t
        }
    }
}
