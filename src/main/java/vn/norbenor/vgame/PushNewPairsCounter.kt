/*
 * Callback receiving how many candidates were pushed; marks that leading prefix as pushed and adds
 * the count to a shared total.
 */
package vn.norbenor.vgame

import kotlin.jvm.internal.Ref

internal class PushNewPairsCounter(
    val repo: WordPairRepository,
    val candidates: List<WordPair>,
    val totalPushed: Ref.IntRef
) : (Int) -> Unit {
    override fun invoke(n: Int) {
        val pushedLocals = candidates.take(n)
        repo.markPushed(pushedLocals.map { it.id })
        totalPushed.element += n
    }
}
