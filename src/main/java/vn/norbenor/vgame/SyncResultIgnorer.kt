package vn.norbenor.vgame

/** No-op callback for the quick sync result. */
internal object SyncResultIgnorer : (SyncManager.SyncResult) -> Unit {
    /**
     * Intentionally empty, so neither success nor failure triggers any follow-up.
     */
    override fun invoke(result: SyncManager.SyncResult) {}
}
