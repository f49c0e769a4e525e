package dev.nortetra.app.ui.movers

/**
 * Per-symbol cache of recent closes with a TTL. [ensure] fetches only the
 * symbols that are missing or stale, in a single batched call, so symbols
 * that stay in the list across loads skip the fetch.
 */
class SparkCache(
    private val nowMs: () -> Long,
    private val fetch: suspend (List<String>) -> Map<String, List<Double>>,
    private val ttlMs: Long = 60_000,
    private val cap: Int = 60,
) {
    private data class Entry(val points: List<Double>, val fetchedAt: Long)

    private val cache = mutableMapOf<String, Entry>()

    suspend fun ensure(symbols: List<String>) {
        val now = nowMs()
        /**
         * distinct() makes a symbol listed twice appear once in the fetch request.
         */
        val stale = symbols.distinct().filter { s ->
            val e = cache[s]
            // An entry exactly ttlMs old is stale: fetched at 0 with a 60000 TTL, it is refetched
            // at 60000.
            e == null || now - e.fetchedAt >= ttlMs
        }
        /**
         * Skips the fetch call entirely when every symbol is current or the list is empty.
         */
        if (stale.isEmpty()) return
        val fresh = fetch(stale)
        stale.forEach { s ->
            // A symbol missing from the response keeps its previous points (or
            // none) but is marked current, so it is not refetched until the TTL ends.
            cache[s] = Entry((fresh[s] ?: cache[s]?.points ?: emptyList()).takeLast(cap), now)
        }
    }

    /** Cached closes for [symbol], with [livePrice] appended as the freshest point. */
    fun get(symbol: String, livePrice: Double? = null): List<Double> {
        val base = cache[symbol]?.points ?: emptyList()
        // Trimming after the append drops the oldest point, so 60 cached points plus a live price
        // still give 60.
        return (if (livePrice != null) base + livePrice else base).takeLast(cap)
    }
}
