package vn.norbenor.vgame

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

class WePlayAccessibilityService : AccessibilityService() {

    private val workerThread = HandlerThread("WePlayScan").apply { start() }
    private val worker = Handler(workerThread.looper)

    @Volatile
    private var lastScanAt = 0L
    @Volatile
    private var isWePlayForeground = false

    private val pollRunnable = object : Runnable {
        override fun run() {
            scanNow()
            worker.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        AutoPlay.resetGestures()
        worker.removeCallbacks(pollRunnable)
        worker.removeCallbacks(accountCheckRunnable)
        if (!AccountManager.isUsable(this)) {
            stopSelf()
            return
        }
        worker.postDelayed(pollRunnable, POLL_INTERVAL_MS)
        worker.postDelayed(accountCheckRunnable, ACCOUNT_CHECK_INTERVAL_MS)
    }

    /**
     * Mỗi 30s, check lại trạng thái tài khoản quyền.
     * Nếu hết hạn/bị khóa/còn PENDING thì dừng accessibility service + overlay.
     */
    private val accountCheckRunnable = object : Runnable {
        override fun run() {
            if (!AccountManager.isUsable(this@WePlayAccessibilityService)) {
                val access = AccountManager.access(this@WePlayAccessibilityService)
                val msg = when (access) {
                    "BLACKLISTED" -> "🔒 Tài khoản đã bị khóa - Overlay dừng"
                    "PENDING" -> "⏳ Tài khoản chờ kích hoạt - Overlay dừng"
                    else -> "⏱️ Hết hạn dùng thử - Overlay dừng"
                }
                // Show Toast notification
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        this@WePlayAccessibilityService,
                        msg,
                        Toast.LENGTH_LONG
                    ).show()
                }
                AutoPlay.resetGestures()
                OverlayService.stopIfRunning(this@WePlayAccessibilityService)
                stopSelf()
                return
            }
            worker.postDelayed(this, ACCOUNT_CHECK_INTERVAL_MS)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!AccountManager.isUsable(this)) return
        worker.post { scanNow() }
    }

    override fun onInterrupt() {
        AutoPlay.resetGestures()
    }

    override fun onDestroy() {
        AutoPlay.resetGestures()
        worker.removeCallbacks(pollRunnable)
        worker.removeCallbacks(accountCheckRunnable)
        workerThread.quitSafely()
        // Stop overlay khi accessibility service bị kill
        val stopIntent = Intent(this, OverlayService::class.java)
        stopService(stopIntent)
        super.onDestroy()
    }

    private fun scanNow() {
        // Mọi thao tác UI-anim/tap đều bị block khi user đang kéo overlay.
        if (OverlayService.isDragging()) return
        // Account gate: không quét khi tài khoản không dùng được
        if (!AccountManager.isUsable(this)) return
        // Chỉ chạy parse/autoplay khi đang ở WePlay foreground
        // để tránh quét/tap vào các app khác (Zalo, Messenger, ...).
        val now = System.currentTimeMillis()
        if (now - lastScanAt < SCAN_THROTTLE_MS) return
        lastScanAt = now
        val root = rootInActiveWindow
        try {
            // Kiểm tra package foreground trước
            val pkg = root?.packageName?.toString()
            val wePlay = pkg in WEPLAY_PACKAGES ||
                (pkg != null && pkg.contains("weplay", ignoreCase = true))
            isWePlayForeground = wePlay

            // Bật overlay nếu user đã tick và WePlay đang mở
            if (wePlay) ensureOverlayRunning()

            // Parse game state + chạy AutoPlay CHỈ khi foreground là WePlay.
            // Khi user đang ở Zalo/Messenger/Home, bỏ qua hoàn toàn để tránh
            // tap nhầm và giảm CPU polling.
            val newState = if (wePlay) WePlayParser.parse(root) else null
            if (wePlay && root != null) {
                AutoPlay.tick(this, root)
            }
            if (newState == null) {
                // Phòng trường hợp UI đóng/out khỏi phòng mà không có signal sạch:
                // nếu state hiện tại "stale" > 20s thì reset để không giữ nhãn cũ
                val current = StateBus.state
                if (current.isInRoom &&
                    System.currentTimeMillis() - current.updatedAt > STALE_RESET_MS
                ) {
                    StateBus.reset(applicationContext)
                    lastSignature = null
                }
                return
            }
            val sig = buildSignature(newState)
            if (sig == lastSignature) return
            lastSignature = sig
            StateBus.update(applicationContext, newState)
        } finally {
            root?.recycle()
        }
    }

    private var lastSignature: String? = null
    private var lastStateChangeAt = 0L

    private fun buildSignature(s: GameState): String {
        // Mọi field đều phải góp vào signature, nếu không thay đổi đó
        // sẽ bị bỏ qua vì signature trùng với lần trước.
        val sb = StringBuilder()
        sb.append(s.roomId).append('|')
        sb.append(s.keyword).append('|')
        sb.append(s.spyWord).append('|')
        sb.append(s.civilianWord).append('|')
        sb.append(s.endGamePair).append('|')
        sb.append(s.timerSeconds).append('|')
        sb.append(s.isVoting).append('|')
        sb.append(s.players.joinToString(",") { "${it.seatNumber}:${it.name}" })
        return sb.toString()
    }

    private fun ensureOverlayRunning() {
        if (OverlayService.isRunning()) return
        val prefs = getSharedPreferences("vgame_prefs", MODE_PRIVATE)
        val overlayOn = prefs.getBoolean("overlay_enabled", true)
        val cultOn = getSharedPreferences(
            "vgame_overlay", MODE_PRIVATE
        ).getBoolean("cultivation_bubble_enabled", false)
        if (!overlayOn && !cultOn) return
        val intent = Intent(this, OverlayService::class.java)
        startForegroundService(intent)
    }

    companion object {
        private const val POLL_INTERVAL_MS = 150L
        private const val SCAN_THROTTLE_MS = 60L
        // Game state cũ quá 20s mà không update → coi như đã rời phòng (UI WePlay
        // có thể giữ trên màn kết quả lâu và không còn node nào khớp pattern).
        private const val STALE_RESET_MS = 20_000L
        // Mỗi 30s check lại account quyền
        private const val ACCOUNT_CHECK_INTERVAL_MS = 30_000L
        private val WEPLAY_PACKAGES = setOf(
            "com.wejoy.weplay",
            "com.wejoy.weplay.lite",
            "com.wejoy.weplay.hk",
            "com.wejoy.weplay.tw",
            "com.wejoy.weplay.global",
            "com.wejoy.weplay.en",
        )
    }
}
