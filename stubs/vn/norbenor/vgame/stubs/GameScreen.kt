/*
 * Stand-in for the game app, which cannot run here. It builds the screens that the accessibility
 * service receives from the game (a room with seats, the player's word, the timer and vote
 * buttons, the end-of-round modal) as accessibility node trees, with the game's view ids under
 * its package name. Its nodes answer the look-ups by id and text that the app makes.
 */
package vn.norbenor.vgame.stubs

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

class GameNode(id: String?, text: String? = null, clickable: Boolean = false, bounds: Rect = Rect(0, 0, 1080, 2340)) :
    AccessibilityNodeInfo() {
    private val children = mutableListOf<GameNode>()

    init {
        packageName = GameScreen.PACKAGE
        id?.let { viewIdResourceName = "${GameScreen.PACKAGE}:id/$it" }
        this.text = text
        isVisibleToUser = true
        isClickable = clickable
        setBoundsInScreen(bounds)
    }

    fun add(vararg nodes: GameNode?) = apply { children += nodes.filterNotNull() }

    private fun all(): List<GameNode> = listOf(this) + children.flatMap { it.all() }

    override fun getChildCount() = children.size
    override fun getChild(index: Int): AccessibilityNodeInfo = children[index]
    override fun findAccessibilityNodeInfosByViewId(viewId: String): MutableList<AccessibilityNodeInfo> =
        all().filter { it.viewIdResourceName == viewId }.toMutableList()
    override fun findAccessibilityNodeInfosByText(text: String): MutableList<AccessibilityNodeInfo> =
        all().filter { it.text?.contains(text, ignoreCase = true) == true }.toMutableList()
    override fun refresh() = true
    override fun recycle() {}
}

object GameScreen {
    const val PACKAGE = "com.wejoy.weplay"

    /**
     * A six-seat room. seats maps a seat number to its player, or to null for an empty seat;
     * voting adds each seat's vote button; result shows the end-of-round modal (spy, civilian).
     * The finish-describing button is always in the layout, hidden as it is off the player's turn.
     */
    fun room(
        roomId: String,
        keyword: String?,
        seats: Map<Int, String?>,
        timer: String? = null,
        voting: Boolean = false,
        result: Pair<String, String>? = null,
    ): GameNode = GameNode(null).add(
        GameNode("room_id_tv", roomId),
        GameNode("voice_finish_desc_btn", "Xong", clickable = true, bounds = Rect(400, 2000, 680, 2080)).apply { isVisibleToUser = false },
        keyword?.let { GameNode("self_word_tv", it) },
        timer?.let { GameNode("timer_tv", it) },
        *seats.map { (n, name) ->
            val top = 200 + n * 150
            GameNode("six_seat_$n", bounds = Rect(40, top, 240, top + 140)).add(
                GameNode("name_tv", name ?: "Trống", bounds = Rect(40, top + 100, 240, top + 140)),
                GameNode("head_iv", clickable = true, bounds = Rect(90, top, 190, top + 100)),
                if (voting && name != null) GameNode("vote_btn", "Bỏ phiếu", clickable = true, bounds = Rect(200, top + 10, 240, top + 50)) else null,
            )
        }.toTypedArray(),
        result?.let { (spy, civilian) ->
            GameNode("spy_result_modal").add(
                GameNode("spy_word_tv", spy),
                GameNode("civilian_word_tv", civilian),
                GameNode("spy_dialog_close_btn", "Đóng", clickable = true, bounds = Rect(500, 1800, 580, 1880)),
            )
        },
    )
}
