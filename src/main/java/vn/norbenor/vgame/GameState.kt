/*
 * Immutable snapshot of game and room state, with helpers that derive the room status, the overlay
 * header text and the deduplicated pair words to display.
 */
package vn.norbenor.vgame

data class GameState(
    val keyword: String? = null,
    val spyWord: String? = null,
    val civilianWord: String? = null,
    val pairWord: String? = null,
    val suggestions: List<WordSuggestion> = emptyList(),
    val verifiedPairs: List<WordPair> = emptyList(),
    val standardPairs: List<WordPair> = emptyList(),
    val fuzzySuggestions: List<WordPair> = emptyList(),
    val roomId: String? = null,
    val inRoom: Boolean = false,
    val endGamePair: Boolean = false,
    val players: List<PlayerSeat> = emptyList(),
    val timerSeconds: Int? = null,
    val isVoting: Boolean = false,
    val updatedAt: Long = 0L,
) {
    val isInRoom: Boolean get() = inRoom
    val isWaitingKeyword: Boolean get() = inRoom && keyword.isNullOrBlank()
    fun hasCompletePair(): Boolean = !spyWord.isNullOrBlank() && !civilianWord.isNullOrBlank()

    /**
     * The insertion-ordered map keys on the word, so a repeated suggestion replaces the earlier
     * value but keeps its first position. The end-game pair word is added last, and only when both
     * words of the pair are set.
     */
    fun displayPairWords(): List<WordSuggestion> {
        val out = linkedMapOf<String, WordSuggestion>()
        suggestions.forEach { out[it.word] = it }
        val endWord = pairWord
        if (endGamePair && hasCompletePair() && !endWord.isNullOrBlank()) {
            out[endWord] = WordSuggestion(endWord)
        }
        return out.values.toList()
    }

    fun matchCount(): Int = displayPairWords().size

    fun overlayHeader(): String = when {
        !isInRoom -> "Chờ vào ván WePlay..."
        isWaitingKeyword -> "Đang chờ từ khóa..."
        else -> keyword.orEmpty()
    }
}
