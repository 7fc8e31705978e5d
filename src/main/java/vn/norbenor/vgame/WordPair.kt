package vn.norbenor.vgame

/**
 * One row of `word_pairs`, in the order of WordPairRepository's projections.
 */
data class WordPair(
    val id: Long,
    val spyWord: String,
    val civilianWord: String,
    val createdAt: Long,
    val note: String?,
    val remoteId: Long?,
    val updatedAt: Long,
    val pushedAt: Long?,
    val rejected: Boolean,
    val rejectedAt: Long?,
    val source: String?,
    val verifiedAt: Long? = null,
)
