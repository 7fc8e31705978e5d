package vn.norbenor.vgame

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Reads the game's room screen. Ids are built from the root's package name, as AutoPlay does.
 * Besides the game ids AutoPlay lists, the room id is read from `room_id_tv`, a seat's player
 * from its `name_tv`, and the result modal's words from `spy_word_tv` and `civilian_word_tv`.
 */
object WePlayParser {
    private val SEAT_PREFIXES = listOf("six_seat_", "eight_seat_")

    /** null when the screen shows no room. */
    fun parse(root: AccessibilityNodeInfo?): GameState? {
        if (root == null) return null
        val roomId = visibleText(root, "room_id_tv")
        val players = SEAT_PREFIXES.flatMap { prefix -> (1..8).mapNotNull { n -> seatPlayer(root, "$prefix$n", n) } }
        val hasSeats = SEAT_PREFIXES.any { prefix -> (1..8).any { n -> findVisible(root, "$prefix$n") } }
        if (roomId == null && !hasSeats) return null

        val keyword = visibleText(root, "self_word_tv")
        val endOfRound = findVisible(root, "spy_dialog_close_btn")
        val spyWord = if (endOfRound) visibleText(root, "spy_word_tv") else null
        val civilianWord = if (endOfRound) visibleText(root, "civilian_word_tv") else null
        return GameState(
            keyword = keyword,
            spyWord = spyWord,
            civilianWord = civilianWord,
            // The word of the pair that is not the player's own, as StateBus picks it.
            pairWord = if (keyword == civilianWord) spyWord else civilianWord,
            roomId = roomId,
            inRoom = true,
            endGamePair = endOfRound,
            players = players,
            timerSeconds = visibleText(root, "timer_tv")?.let { Regex("-?\\d+").find(it)?.value?.toIntOrNull() },
            isVoting = findVisible(root, "vote_btn"),
        )
    }

    private fun nodes(root: AccessibilityNodeInfo, name: String): List<AccessibilityNodeInfo> =
        root.findAccessibilityNodeInfosByViewId("${root.packageName}:id/$name").orEmpty()

    private fun findVisible(root: AccessibilityNodeInfo, name: String): Boolean {
        val found = nodes(root, name)
        return found.any { it.isVisibleToUser }.also { found.forEach { it.recycle() } }
    }

    /** The trimmed text of the first visible node with this id, or null when blank. */
    private fun visibleText(root: AccessibilityNodeInfo, name: String): String? {
        val found = nodes(root, name)
        return found.firstOrNull { it.isVisibleToUser }?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            .also { found.forEach { it.recycle() } }
    }

    /** An occupied seat: its name label is visible and reads neither "Trống" nor "Empty". */
    private fun seatPlayer(root: AccessibilityNodeInfo, seatId: String, number: Int): PlayerSeat? {
        val seats = nodes(root, seatId)
        val seat = seats.firstOrNull { it.isVisibleToUser }
        val name = seat?.let { s ->
            val labels = s.findAccessibilityNodeInfosByViewId("${root.packageName}:id/name_tv").orEmpty()
            labels.firstOrNull { it.isVisibleToUser }?.text?.toString()?.trim().also { labels.forEach { it.recycle() } }
        }
        seats.forEach { it.recycle() }
        if (name.isNullOrEmpty() || name.equals("Trống", true) || name.equals("Empty", true)) return null
        return PlayerSeat(number, name)
    }
}
