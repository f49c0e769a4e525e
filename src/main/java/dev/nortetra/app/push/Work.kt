/*
 * Queues background jobs through WorkManager. Each job is unique by name, runs only when a network
 * is connected, and retries with exponential backoff.
 */
package dev.nortetra.app.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Work {
    private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * APPEND_OR_REPLACE places a new receipt job after one that is still pending, or replaces a
     * chain that failed or was cancelled. Each job waits 2 seconds before it starts, and retries
     * begin at 10 seconds.
     */
    fun receipts(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "receipts", ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequest.Builder(ReceiptWorker::class.java).setConstraints(net)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS).build(),
        )
    }

    /**
     * REPLACE cancels any registration job that is still pending, so only the newest request runs.
     * Retries begin at 30 seconds.
     */
    fun registerDevice(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "register-device", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(RegisterDeviceWorker::class.java).setConstraints(net)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build(),
        )
    }
}
