/*
 * Runs Social.push as a background WorkManager job and maps a failed push to a retry. kick
 * schedules it, and a network callback in Social calls kick each time a network becomes available.
 */
package com.fenberia.margin.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenberia.margin.margin
import java.util.concurrent.TimeUnit

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val margin = applicationContext.margin
        // A retry waits with exponential backoff starting at 15 seconds, so 15 s, then 30 s, then
        // 60 s, and so on.
        return if (margin.social.push(margin.repo)) Result.success() else Result.retry()
    }

    companion object {
        /** Run sync once the network is connected, after a short delay,
         * replacing any pending sync run. */
        fun kick(context: Context) {
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(600, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // The unique name "sync" with REPLACE cancels any queued or running sync job, so the
            // newest request wins.
            WorkManager.getInstance(context).enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE, req)
        }
    }
}
