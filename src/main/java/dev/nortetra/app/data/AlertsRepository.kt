package dev.nortetra.app.data

import dev.nortetra.app.data.api.ApiException
import dev.nortetra.app.data.api.LiveEvent
import dev.nortetra.app.data.api.LiveSocket
import dev.nortetra.app.data.api.NortetraApi
import dev.nortetra.app.data.db.AlertDao
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.data.db.NortetraDb
import dev.nortetra.app.data.prefs.Prefs
import dev.nortetra.app.push.Notifier
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class AlertsRepository(
    private val api: NortetraApi,
    private val db: NortetraDb,
    private val prefs: Prefs,
    private val socket: LiveSocket,
    private val notifier: Notifier,
    private val scope: CoroutineScope,
) {
    private val dao: AlertDao = db.alertDao()

    /** Local-first: the feed is driven by the Room DB. Test fires are filtered out. */
    fun observe(
        severities: List<String> = emptyList(),
        ruleId: Int? = null,
        sinceTs: Long? = null,
        limit: Int = 300,
    ): Flow<List<AlertEntity>> =
        dao.observeFiltered(severities, ruleId, sinceTs, limit).map { list -> list.filter { !it.test } }

    fun observeForSymbol(symbol: String, limit: Int = 50): Flow<List<AlertEntity>> =
        dao.observeForSymbol(symbol, limit)

    val unacked = dao.unackedCount()

    /**
     * Incremental sync: fetch everything above lastSeq (paginated),
     * upserting locally and advancing lastSeq, then flush pending acks.
     */
    suspend fun sync() {
        val stored = prefs.state.value.lastSeq
        val localMax = dao.maxSeq() ?: 0L
        // Resume from whichever is higher, the saved lastSeq or the newest stored row, so losing
        // either one doesn't cause a full refetch.
        var since = maxOf(stored, localMax)
        if (since == 0L) {
            // No seq baseline yet: bootstrap with a recent window.
            val page = api.alertsLatest(200)
            dao.upsertFromServer(page.alerts.map { it.toEntity() })
            // Alerts without a seq count as 0. If nothing comes back, lastSeq stays 0 and the next
            // sync bootstraps again.
            page.alerts.maxOfOrNull { it.seq ?: 0L }?.let { prefs.setLastSeq(it) }
        } else {
            // Paginate forward from `since` using next_since, falling back to the page's max seq.
            while (true) {
                val page = api.alertsSince(since, limit = 500)
                if (page.alerts.isEmpty()) break
                dao.upsertFromServer(page.alerts.map { it.toEntity() })
                since = page.nextSince ?: page.alerts.maxOf { it.seq ?: since }
                // Saved after every page, so an interrupted sync resumes after the last page it
                // stored.
                prefs.setLastSeq(since)
                // A page shorter than the 500 limit means the feed is caught up, which saves a
                // final empty request.
                if (page.alerts.size < 500) break
            }
        }
        flushAcks()
    }

    suspend fun ack(id: String) {
        dao.markAcked(id, System.currentTimeMillis())
        // Opportunistic flush; failures are retried on next sync, a cancellation goes on up.
        runCatching { flushAcks() }.onFailure { if (it is CancellationException) throw it }
    }

    private suspend fun flushAcks() {
        val reconciled = mutableListOf<String>()
        for (row in dao.pendingAcks()) {
            try {
                api.ack(row.id)
                // success: clear the local pending flag (local acknowledged already true).
                reconciled += row.id
            } catch (e: ApiException) {
                // A 404 is treated as done, so an alert deleted on the server isn't retried
                // forever.
                if (e.status == 404) {
                    // Alert gone server-side — just clear the local pending flag.
                    reconciled += row.id
                }
                // Other statuses: leave ackPending for the next sync.
            }
        }
        // All reconciled ids are cleared in one call after the loop. One failed ack doesn't block
        // the others.
        if (reconciled.isNotEmpty()) dao.clearAckPending(reconciled)
    }

    /**
     * Listen for realtime alerts: store immediately (so they appear with seq) and notify.
     */
    init {
        scope.launch {
            socket.events.filterIsInstance<LiveEvent.AlertFired>().collect { ev ->
                val entity = ev.alert.toEntity().copy(ackedAt = null, ackPending = false)
                dao.insertFromPush(entity)
                // Alerts on an alerts-muted symbol still get stored (history) but never notify.
                val muted = db.mutedDao().isMuted(entity.symbol, System.currentTimeMillis())
                if (!muted) notifier.postAlert(entity, prefs.state.value)
            }
        }
    }
}
