package dev.nortetra.app.data

import dev.nortetra.app.data.api.LiveEvent
import dev.nortetra.app.data.api.LiveSocket
import dev.nortetra.app.data.api.NortetraApi
import dev.nortetra.app.data.db.NortetraDb
import dev.nortetra.app.data.db.WatchlistEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Watchlist backed by the server, with Room as the on-device cache. The
 * observable [items] flow comes from Room; WS quote updates patch it in
 * between refreshes.
 */
class WatchlistRepository(
    private val api: NortetraApi,
    private val db: NortetraDb,
    private val scope: CoroutineScope,
    socket: LiveSocket,
) {
    private val dao = db.watchlistDao()

    /** Cached list, observed from the local table. */
    val items: Flow<List<WatchlistEntity>> = dao.observe()

    init {
        // Live quote patches. Only price and change are overlaid here;
        // the rest comes from refresh().
        scope.launch {
            socket.events.filterIsInstance<LiveEvent.QuoteUpdate>().collect { q ->
                // The quote carries no relative volume: the row keeps the one it has.
                val relVol = items.first().firstOrNull { it.symbol == q.symbol }?.relVol
                dao.updateQuote(q.symbol, q.price, q.chgPct, relVol, System.currentTimeMillis())
            }
        }
    }

    /** Pull the server's list and replace the cache. All rows share one
     *  timestamp taken before the request. */
    suspend fun refresh() {
        val now = System.currentTimeMillis()
        val rows = api.watchlist().map {
            // A row with no quote is stored with null price, change and relative volume.
            WatchlistEntity(
                symbol = it.symbol,
                name = it.n,
                position = it.position,
                note = it.note,
                addedAt = it.addedAt,
                price = it.quote?.p,
                chgPct = it.quote?.chgPct,
                relVol = it.quote?.rv,
                updatedAt = now,
            )
        }
        dao.replaceAll(rows)
    }

    suspend fun add(symbol: String) {
        // Server first, so the cache only gains the symbol once the server accepts it; a failure
        // here leaves the cache untouched.
        api.watchAdd(symbol)
        refresh()
    }

    suspend fun remove(symbol: String) {
        // optimistic delete; refresh either way so the cache follows the server
        dao.delete(symbol)
        // A failed server delete is swallowed here; the refresh below then brings the row back if
        // the server still has it.
        runCatching { api.watchRemove(symbol) }
        refresh()
    }

    suspend fun reorder(symbols: List<String>) {
        dao.setPositions(symbols) // local immediately, then the server
        // Nothing is rolled back: if this call throws, the local order stays changed and the
        // exception reaches the caller.
        api.watchOrder(symbols)
    }
}
