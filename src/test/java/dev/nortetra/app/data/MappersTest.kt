/*
 * Checks the pure mapping helpers of the data package. One picks the headline percentage from a
 * metrics object, two turn an AlertDto or a push data map into an AlertEntity, and one tests a
 * minute of the day against a quiet-hours window. Each case feeds edge input, such as wrong JSON
 * types, missing keys or a window that wraps midnight, and asserts the exact value or null
 * returned.
 */
package dev.nortetra.app.data

import dev.nortetra.app.data.api.AlertDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MappersTest {
    private fun obj(s: String): JsonObject = Json.parseToJsonElement(s).jsonObject

    /**
     * primaryPct first reads pct_move_<window>, where window must be a string. When that key is
     * missing or not numeric it falls back to gap, then pct_move_5m, then day_change, and returns
     * null when none is numeric. In the third case the window is the number 15, so pct_move_15 is
     * not used and the 8 from pct_move_5m wins.
     */
    @Test fun primaryPctFallsThroughWindowGapFiveMinuteAndDay() {
        assertEquals(2.5, primaryPct(obj("""{"window":"15m","pct_move_15m":2.5,"gap":9,"pct_move_5m":8}""")))
        assertEquals(9.0, primaryPct(obj("""{"window":"15m","pct_move_15m":"x","gap":9,"pct_move_5m":8}""")))
        assertEquals(8.0, primaryPct(obj("""{"window":15,"pct_move_15":1,"pct_move_5m":8,"day_change":-1}""")))
        assertEquals(-1.0, primaryPct(obj("""{"day_change":-1}""")))
        assertNull(primaryPct(obj("{}")))
        assertNull(primaryPct(null))
    }

    /**
     * toEntity lifts price, the window's pct_move and rel_volume out of metrics, and keeps the
     * whole metrics object as JSON text.
     */
    @Test fun dtoToEntityReadsMetricsAndServerState() {
        val dto = AlertDto(
            id = "a1", seq = 4, ruleId = 2, rule = "Big", symbol = "AAPL", severity = "high", channel = "high",
            title = "AAPL +3%", escalation = true, triggeredAt = 10, receivedAt = 12, ackedAt = 13,
            metrics = obj("""{"price":229.5,"window":"5m","pct_move_5m":3.1,"rel_volume":2.4,"spark":[1,"x",2.5],"test":false}"""),
        )
        val e = dto.toEntity()
        assertEquals(listOf(229.5, 3.1, 2.4), listOf(e.price, e.pct, e.relVol))
        assertEquals("5m", e.window)
        // spark [1,"x",2.5] becomes "1.0,2.5": the string entry is dropped and each number is
        // written as a double.
        assertEquals("1.0,2.5", e.spark)
        assertEquals(dto.metrics, obj(e.metricsJson))
        assertTrue(e.test)
        // receiptReported follows whether receivedAt is present: 12 here gives true, and the null
        // in bare gives false.
        assertTrue(e.receiptReported)
        assertEquals(listOf(4L, 2L, 10L, 12L, 13L), listOf(e.seq, e.ruleId!!.toLong(), e.triggeredAt, e.receivedAt, e.ackedAt))
        assertFalse(e.ackPending)

        val bare = dto.copy(metrics = null, receivedAt = null).toEntity()
        assertEquals(listOf(null, null, null), listOf(bare.price, bare.pct, bare.window))
        // With no metrics, spark is an empty string and metricsJson is an empty object, not null.
        assertEquals("" to "{}", bare.spark to bare.metricsJson)
        assertFalse(bare.test)
        assertFalse(bare.receiptReported)
    }

    /**
     * Every value arrives as a string and is parsed. escalation "1" is true, a blank window
     * becomes null, triggered_at also fills sourceTs, and the second argument, 110, becomes
     * receivedAt.
     */
    @Test fun pushDataToEntity() {
        val e = fcmToEntity(mapOf(
            "id" to "p1", "symbol" to "MSFT", "seq" to "9", "rule_id" to "3", "rule" to "Gap", "severity" to "critical",
            "channel" to "critical", "title" to "t", "escalation" to "1", "price" to "410.5", "pct" to "-2.5",
            "window" to " ", "spark" to "1,2", "triggered_at" to "100", "sent_at" to "105", "test" to "1",
        ), 110)!!
        assertEquals(listOf(9L, 3L, 100L, 100L, 105L, 110L), listOf(e.seq, e.ruleId!!.toLong(), e.sourceTs, e.triggeredAt, e.sentAt, e.receivedAt))
        assertEquals(listOf(410.5, -2.5), listOf(e.price, e.pct))
        assertNull(e.window)
        assertTrue(e.escalation && e.test)
        assertFalse(e.receiptReported)

        // Defaults for a minimal map: severity and channel are normal, rule and title are empty,
        // and an unparseable triggered_at becomes 0. test accepts "1" but not "true". With id or
        // symbol missing, no entity is built.
        val min = fcmToEntity(mapOf("id" to "p2", "symbol" to "X", "triggered_at" to "soon", "test" to "true"), 5)!!
        assertEquals(listOf("normal", "normal", "", ""), listOf(min.severity, min.channel, min.rule, min.title))
        assertEquals(0L, min.triggeredAt)
        assertFalse(min.test)
        assertNull(fcmToEntity(mapOf("symbol" to "X"), 1))
        assertNull(fcmToEntity(mapOf("id" to "p3"), 1))
    }

    /**
     * Arguments are enabled, start, end and now, in minutes of the day. start is inclusive and end
     * exclusive, and start == end means no window. When start > end the window wraps midnight, so
     * 1320..420 covers 1410 and 0 but not 420 or 1319.
     */
    @Test fun quietHoursWindowAndWrap() {
        assertFalse(inQuietHours(false, 60, 120, 90))
        assertFalse(inQuietHours(true, 60, 60, 60))
        assertTrue(inQuietHours(true, 60, 120, 60))
        assertFalse(inQuietHours(true, 60, 120, 120))
        assertTrue(inQuietHours(true, 1320, 420, 1410))
        assertTrue(inQuietHours(true, 1320, 420, 0))
        assertFalse(inQuietHours(true, 1320, 420, 420))
        assertFalse(inQuietHours(true, 1320, 420, 1319))
    }
}
