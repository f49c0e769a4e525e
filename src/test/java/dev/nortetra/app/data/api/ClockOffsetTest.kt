/*
 * Checks ClockOffset, which estimates server time from request round trips, blends the samples it
 * accepts, and reports each new offset to a callback.
 */
package dev.nortetra.app.data.api

import org.junit.Assert.assertEquals
import org.junit.Test

class ClockOffsetTest {
    @Test fun samplesBlendAndReportTheOffset() {
        val reported = mutableListOf<Long>()
        // The first argument seeds the offset, so before any sample serverNow(10000) is 10777.
        val c = ClockOffset(777) { reported += it }
        assertEquals(10_777L, c.serverNow(10_000))
        // The offset is server time minus the round trip's midpoint: 5100 − 1100 = 4000. The next
        // sample measures 4400 and blends in at one quarter weight: 4000·0.75 + 4400·0.25 = 4100.
        c.sample(serverNow = 5_100, sentAtDevice = 1_000, receivedAtDevice = 1_200)
        assertEquals(4_000L, c.offsetMs)
        c.sample(serverNow = 5_500, sentAtDevice = 1_000, receivedAtDevice = 1_200)
        assertEquals(4_100L, c.offsetMs)
        // Receiving before sending gives a negative round trip, so the sample is dropped, not
        // counted and not reported.
        c.sample(serverNow = 9_999, sentAtDevice = 2_000, receivedAtDevice = 1_900)
        assertEquals(2, c.samples)
        assertEquals(listOf(4_000L, 4_100L), reported)
        assertEquals(14_100L, c.serverNow(10_000))
    }

    /**
     * Before three samples are accepted, even a 600 ms round trip counts: 3000, 3000, then
     * 3000·0.75 + 3400·0.25 = 3100. After that, 401 ms is ignored but 400 ms is used: 3100·0.75 +
     * 2300·0.25 = 2900.
     */
    @Test fun slowSamplesAreRejectedOnlyAfterThreeAccepted() {
        val c = ClockOffset()
        c.sample(4_100, 1_000, 1_200)
        c.sample(4_100, 1_000, 1_200)
        c.sample(4_700, 1_000, 1_600)
        assertEquals(3, c.samples)
        assertEquals(3_100L, c.offsetMs)
        c.sample(90_000, 1_000, 1_401)
        assertEquals(3, c.samples)
        assertEquals(3_100L, c.offsetMs)
        c.sample(3_500, 1_000, 1_400)
        assertEquals(4, c.samples)
        assertEquals(2_900L, c.offsetMs)
    }
}
