/*
 * Callback that, given how many were pushed, marks that many leading candidates' verifications as
 * pushed.
 */
package vn.norbenor.vgame

internal class PushVerificationsCounter(
    val repo: WordPairRepository,
    val candidates: List<WordPair>
) : (Int) -> Unit {
    override fun invoke(n: Int) {
        val pushedLocals = candidates.take(n)
        repo.markVerifyPushed(pushedLocals.map { it.id })
    }
}
