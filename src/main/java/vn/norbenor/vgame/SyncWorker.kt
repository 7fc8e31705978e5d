/*
 * Background work that runs a blocking sync, maps its outcome to a WorkManager result and then
 * checks notifications; schedule registers it as unique periodic work needing network.
 */
package vn.norbenor.vgame

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Worker nền mỗi 15 phút: sync dữ liệu + kiểm tra notification mới.
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val syncResult = SyncManager.syncBlocking(applicationContext)
        // A Failure returns retry, so WorkManager reruns the work under its backoff policy instead
        // of waiting for the next period.
        val result = when (syncResult) {
            is SyncManager.SyncResult.Success -> Result.success()
            is SyncManager.SyncResult.Failure -> Result.retry()
        }
        // Notifications are checked after every sync attempt, whether it succeeded or not.
        SyncManager.checkNotificationsBlocking(applicationContext)
        // The sync alone decides the result; the notification check does not change it.
        return result
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "vgame_periodic_sync"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // With KEEP, calling schedule again while the work is already enqueued leaves the
            // existing request and its timing unchanged.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
