/*
 * Reports alert receipts to the server in pages of up to 200. It reads pending receipts from the
 * DAO, sends them, marks them reported, and enqueues another pass when the page was full. Any
 * exception returns retry, leaving the rows pending to be sent again.
 */
package dev.nortetra.app.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.nortetra.app.NortetraApplication
import dev.nortetra.app.data.api.Receipt

/** Batches delivered receipts and reports them to the server. */
class ReceiptWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val graph = (applicationContext as NortetraApplication).appGraph
        // While signed out, receipts stay pending and nothing is retried.
        if (!graph.prefs.state.value.signedIn) return Result.success()
        val dao = graph.db.alertDao()
        val pending = dao.pendingReceipts(200)
        if (pending.isEmpty()) return Result.success()
        return try {
            graph.api.reportReceived(pending.map { Receipt(it.id, it.receivedAt!!) })
            // Marking happens only after the report succeeds, so a failure here resends the same
            // ids on retry.
            dao.markReported(pending.map { it.id })
            // If we filled the page, there's likely more — enqueue another pass.
            if (pending.size == 200) Work.receipts(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
