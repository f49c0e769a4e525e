/*
 * Drives SparkCache with an injected clock and fetch. Each fetch's symbol list is recorded, so the
 * tests can show which symbols are fetched, when they go stale, and how the point cap and live
 * price shape what get returns.
 */
package dev.nortetra.app.ui.movers

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SparkCacheTest {
    private var now = 0L
    private val calls = mutableListOf<List<String>>()
    private var answer: Map<String, List<Double>> = emptyMap()
    private val cache = SparkCache(nowMs = { now }, fetch = { calls += listOf(it); answer })

    @Test fun fetchesOnlyMissingOrStaleSymbolsInOneCall() = runBlocking {
        answer = mapOf("A" to listOf(1.0, 2.0), "B" to listOf(3.0))
        // Duplicates are collapsed, so one call asks for A and B.
        cache.ensure(listOf("A", "B", "A"))
        now = 30_000
        answer = mapOf("C" to listOf(9.0))
        // At 30,000 ms A is still fresh, so only the missing C is fetched.
        cache.ensure(listOf("A", "C"))
        now = 59_999
        // At 59,999 ms neither symbol is stale yet, so there is no call.
        cache.ensure(listOf("A", "B"))
        assertEquals(listOf(listOf("A", "B"), listOf("C")), calls)

        // At exactly the TTL A is stale; a symbol missing from the answer keeps its points.
        now = 60_000
        answer = emptyMap()
        cache.ensure(listOf("A", "C"))
        // C was fetched at 30,000, so only A has reached the 60,000 ms TTL.
        assertEquals(listOf("A"), calls.last())
        assertEquals(listOf(1.0, 2.0), cache.get("A"))
        cache.ensure(listOf("A", "C"))
        // A counts as fetched at 60,000 even though the answer left it out, so it is not asked for
        // again.
        assertEquals(3, calls.size)
        assertEquals(emptyList<Double>(), cache.get("Z"))
        // An empty request makes no call.
        cache.ensure(emptyList())
        assertEquals(3, calls.size)
    }

    @Test fun pointsAreCappedWithTheLivePriceAsNewest() = runBlocking {
        answer = mapOf("A" to (1..80).map { it.toDouble() })
        cache.ensure(listOf("A"))
        // Only the newest 60 points are kept: 80 points become 21..80.
        assertEquals((21..80).map { it.toDouble() }, cache.get("A"))
        val live = cache.get("A", livePrice = 99.0)
        assertEquals(60, live.size)
        // The live price goes on the end and the oldest point is dropped to keep 60, so the list
        // starts at 22.
        assertEquals(22.0, live.first(), 0.0)
        assertEquals(99.0, live.last(), 0.0)
    }
}
