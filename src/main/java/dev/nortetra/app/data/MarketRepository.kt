/*
 * Gives callers one entry point for market data: suspend functions pass requests straight to the
 * API, while three flows each keep one event type from the socket's shared stream.
 */
package dev.nortetra.app.data

import dev.nortetra.app.data.api.BarsResponse
import dev.nortetra.app.data.api.LiveEvent
import dev.nortetra.app.data.api.LiveSocket
import dev.nortetra.app.data.api.Movers
import dev.nortetra.app.data.api.NortetraApi
import dev.nortetra.app.data.api.SymbolDetail
import dev.nortetra.app.data.api.SymbolHit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/**
 * Market data access. The API calls are one-shot; the live [Flow]s are filtered from the
 * socket's event stream.
 */
class MarketRepository(private val api: NortetraApi, val socket: LiveSocket) {

    /**
     * Unwraps each movers event so collectors get the Movers payload itself.
     */
    val moversLive: Flow<Movers> = socket.events
        .filterIsInstance<LiveEvent.MoversUpdate>()
        .map { it.movers }

    val quotes: Flow<LiveEvent.QuoteUpdate> =
        socket.events.filterIsInstance<LiveEvent.QuoteUpdate>()

    val bars: Flow<LiveEvent.BarUpdate> =
        socket.events.filterIsInstance<LiveEvent.BarUpdate>()

    /**
     * Blank queries skip the API and return an empty list; others are trimmed first, so " ab " is
     * sent as "ab".
     */
    suspend fun search(q: String): List<SymbolHit> =
        if (q.isBlank()) emptyList() else api.search(q.trim())

    suspend fun symbol(symbol: String): SymbolDetail = api.symbol(symbol)

    /**
     * Same name as the bars flow, but fetches a one-shot response for the given symbol and
     * timeframe.
     */
    suspend fun bars(symbol: String, tf: String): BarsResponse =
        api.bars(symbol, tf)

    suspend fun sparks(symbols: List<String>): Map<String, List<Double>> =
        api.sparks(symbols)

    suspend fun movers(window: String): Movers = api.movers(window)
}
