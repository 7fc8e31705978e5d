/*
 * Drives WePlayAccessibilityService with room screens built by GameScreen, then checks what
 * reaches StateBus, the round history, the OverlayService bubbles and the taps AutoPlay
 * dispatches. Setup signs in, grants the overlay permission and starts the service. scan installs
 * a root, moves the clock a second and fires one event, while AutoPlay.tick is also called
 * directly with a root and the scanner. Bubbles are looked up among the windows held by the shadow
 * window manager, and taps are read back from the gestures the scanner dispatched.
 */
package vn.norbenor.vgame

import android.content.Context
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl
import vn.norbenor.vgame.stubs.GameScreen
import java.time.Duration

/** Reading the game screen, the overlay bubbles and the auto-play switches, on the game stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameTest : AppTestBase() {
    private lateinit var scanner: WePlayAccessibilityService

    @Before
    fun startScanner() {
        signIn()
        // The overlay permission is granted before anything starts, since several tests start
        // OverlayService and count the windows it adds.
        ShadowSettings.setCanDrawOverlays(true)
        scanner = Robolectric.setupService(WePlayAccessibilityService::class.java)
        // AutoPlay keeps its tap times across tests (the clock restarts in each), so each test
        // starts an hour later than the one before.
        ShadowSystemClock.advanceBy(Duration.ofHours(++runs))
    }

    /**
     * Each scan moves the clock by one second before the event, so two scans in one test never
     * share a timestamp.
     */
    private fun scan(root: android.view.accessibility.AccessibilityNodeInfo) {
        shadowOf(scanner).setRootInActiveWindow(root)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        scanner.onAccessibilityEvent(AccessibilityEvent.obtain())
    }

    private fun startOverlay(): ServiceController<OverlayService> = Robolectric.buildService(OverlayService::class.java).create()

    /**
     * single fails unless exactly one window holds the given header id, so R.id.headerBar and
     * R.id.cultivationHeaderBar each pick out one bubble.
     */
    private fun bubble(header: Int): View {
        val wm = app.getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.single { it.findViewById<View>(header) != null }
    }

    /**
     * Events go straight to the header bar with both times 0, so x and y are used as given; DOWN
     * at (10, 10) then MOVE to (110, 60) is a drag of 100 right and 50 down.
     */
    private fun View.touch(action: Int, x: Float, y: Float) =
        findViewById<View>(R.id.headerBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Room 777 with players on seats 1 and 3, timer "0s" and the vote button showing.
     */
    private fun votingRoom() = GameScreen.room("777", "cà phê", mapOf(1 to "an", 3 to "binh"), timer = "0s", voting = true)

    /** The centre of each tap the scanner dispatched. */
    private fun taps() = shadowOf(scanner).gesturesDispatched.map { dispatch ->
        RectF().also { dispatch.description().getStroke(0).path.computeBounds(it, true) }.let { it.centerX() to it.centerY() }
    }

    @Test
    fun roomScreenReachesStateBusHistoryAndStartsOverlay() {
        // Seat 2 gets null, so seatPlayer drops it and only seats 1 and 3 remain; "Còn 12s" gives
        // 12 through the parser's -?\d+ match.
        scan(GameScreen.room("555", "cà phê", mapOf(1 to "an", 2 to null, 3 to "binh"), timer = "Còn 12s"))
        waitFor("room state") { StateBus.state.roomId == "555" }
        val state = StateBus.state
        assertEquals("cà phê", state.keyword)
        assertEquals(listOf(PlayerSeat(1, "an"), PlayerSeat(3, "binh")), state.players)
        assertEquals(12, state.timerSeconds)
        assertFalse(state.isVoting)
        // Seeing a room is expected to start OverlayService, and nextStartedService returns the
        // intent it sent.
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val repo = WordPairRepository.getInstance(app)
        waitFor("history row") { repo.getRecentSessions().any { it.roomId == "555" && it.keyword == "cà phê" } }
        // The keyword comes while the next room's row is still being written.
        StateBus.update(app, GameState(roomId = "560", inRoom = true))
        StateBus.update(app, GameState(roomId = "560", keyword = "bánh mì", inRoom = true))
        waitFor("keyword on the new row") { repo.getRecentSessions().any { it.roomId == "560" && it.keyword == "bánh mì" } }
    }

    @Test
    fun endOfRoundModalSavesVerifiedPairAndRound() {
        // The keyword trà đá is one of the two result words, so the round's pairWord is expected
        // to be the other one, trà chanh.
        scan(GameScreen.room("556", "trà đá", mapOf(1 to "an"), result = "trà chanh" to "trà đá"))
        val repo = WordPairRepository.getInstance(app)
        waitFor("verified pair") { repo.getAllPairs("trà chanh").singleOrNull()?.verifiedAt != null }
        waitFor("round") { repo.getRecentSessions().any { it.roomId == "556" && it.pairWord == "trà chanh" } }
        // The end-of-round flag the parser raised for the modal is not expected to stay on the bus
        // state.
        assertFalse(StateBus.state.endGamePair)
    }

    @Test
    fun overlayShowsHeaderAndCountThenExpandsToSuggestions() {
        val overlay = startOverlay()
        assertTrue(OverlayService.isRunning())
        val view = bubble(R.id.headerBar)
        StateBus.update(app, GameState(roomId = "558", keyword = "cà phê", inRoom = true))
        // The seed data holds cà phê / trà sữa.
        waitFor("count") { view.findViewById<TextView>(R.id.tvBadge).text.toString() == "1" }
        assertEquals("cà phê", view.findViewById<TextView>(R.id.tvHeader).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.panelExpanded).visibility)

        // A DOWN and UP at the same point, with no move between them, opens the panel; the drag
        // test below leaves it closed.
        view.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        view.touch(MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.panelExpanded).visibility)
        assertTrue(view.findViewById<TextView>(R.id.tvSuggestList).text.contains("• trà sữa"))
        view.findViewById<View>(R.id.tabStandardKeyword).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.contentStandardKeyword).visibility)
        assertTrue(view.findViewById<TextView>(R.id.tvStandardKeyword).text.contains("cà phê — trà sữa"))
        overlay.destroy()
    }

    @Test
    fun voteSwitchAndTargetSeatDecideWhatAutoPlayTaps() {
        val overlay = startOverlay()
        val view = bubble(R.id.headerBar)
        StateBus.update(app, GameState(roomId = "777", keyword = "cà phê", inRoom = true, players = listOf(PlayerSeat(1, "an"), PlayerSeat(3, "binh"))))
        // Two players give three children, and clicking child 2 later stores seat 3, so the list
        // holds one row ahead of the players.
        waitFor("players") { view.findViewById<LinearLayout>(R.id.llAllPlayers).childCount == 3 }

        // The finish button is hidden while it is not the player's turn, so it is not tapped.
        app.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE).edit().putBoolean("auto_finish", true).apply()
        AutoPlay.tick(scanner, votingRoom())
        assertTrue(taps().isEmpty())

        view.findViewById<CompoundButton>(R.id.swAutoVote).isChecked = true
        view.findViewById<LinearLayout>(R.id.llAllPlayers).getChildAt(2).performClick()
        assertEquals(3, app.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE).getInt("vote_target_seat", -1))
        // The clock moves 5 s before each tick, so the timing AutoPlay keeps between taps does not
        // hold back the next one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        AutoPlay.tick(scanner, votingRoom())
        // Seat 3's vote button spans 200..240 x 660..700.
        assertEquals(listOf(220f to 680f), taps())
        // With seat 3's button closed, seat 1's open button (220, 380) is tapped instead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // Index 1 of the vote_btn nodes is seat 3's button here; clearing isClickable is what
        // closes it.
        AutoPlay.tick(scanner, votingRoom().also { it.findAccessibilityNodeInfosByViewId("${GameScreen.PACKAGE}:id/vote_btn")[1].isClickable = false })
        // taps() gathers every gesture since the test began, so only the last one belongs to this
        // tick.
        assertEquals(220f to 380f, taps().last())
        overlay.destroy()
    }

    @Test
    fun draggingTheBubblePausesAutoPlayAndKeepsItsPlace() {
        // auto_vote is stored before the overlay starts, so voting is on without the switch being
        // touched.
        app.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE).edit().putBoolean("auto_vote", true).apply()
        val overlay = startOverlay()
        val view = bubble(R.id.headerBar)
        view.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        view.touch(MotionEvent.ACTION_MOVE, 110f, 60f)
        assertTrue(OverlayService.isDragging())
        AutoPlay.tick(scanner, votingRoom())
        assertTrue(taps().isEmpty())

        view.touch(MotionEvent.ACTION_UP, 110f, 60f)
        assertFalse(OverlayService.isDragging())
        assertEquals(View.GONE, view.findViewById<View>(R.id.panelExpanded).visibility)
        // 100 is the finger's move, 110 - 10, carried over to the stored bubble position.
        assertEquals(100, app.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE).getInt("main_bubble_x", 0))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        AutoPlay.tick(scanner, votingRoom())
        // The count covers the whole test, so exactly one tap means the tick during the drag made
        // none.
        assertEquals(1, taps().size)
        overlay.destroy()
    }

    @Test
    fun stopIfRunningRemovesBothBubbles() {
        // With the cultivation bubble enabled, the overlay adds a second window, which is why two
        // views are expected.
        app.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE).edit().putBoolean("cultivation_bubble_enabled", true).apply()
        val overlay = startOverlay()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        assertEquals(2, wm.views.size)
        assertNotNull(bubble(R.id.cultivationHeaderBar).findViewById<CompoundButton>(R.id.swAutoBreakthrough))

        // stopIfRunning only asks for the service to stop; the bubbles are gone only after the
        // controller destroys it.
        OverlayService.stopIfRunning(app)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        overlay.destroy()
        assertFalse(OverlayService.isRunning())
        assertTrue(wm.views.isEmpty())
    }

    /**
     * Kept in the companion because JUnit builds a new instance for each test, so the hour offset
     * grows across the whole class.
     */
    private companion object {
        var runs = 0L
    }
}
