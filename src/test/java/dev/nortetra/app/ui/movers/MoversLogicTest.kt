/*
 * Checks the pure movers helpers: which list each tab shows, the window values, and the metric
 * column text for each tab.
 */
package dev.nortetra.app.ui.movers

import dev.nortetra.app.data.api.MoverRow
import dev.nortetra.app.data.api.Movers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoversLogicTest {
    @Test fun rowsFollowTheTabAndMetricIsHaltReasonOrRelativeVolume() {
        val g = MoverRow("G", rv = 2.46)
        val l = MoverRow("L")
        val v = MoverRow("V", rv = 12.0)
        val h = MoverRow("H", rv = 3.0, h = true, reason = "LUDP")
        val movers = Movers(gainers = listOf(g), losers = listOf(l), volume = listOf(v), halts = listOf(h))
        // MoversTab.entries maps one to one onto gainers, losers, volume and halts.
        assertEquals(
            listOf(listOf(g), listOf(l), listOf(v), listOf(h)),
            MoversTab.entries.map { rowsFor(movers, it) },
        )
        // With no data yet, any tab gives an empty list.
        assertEquals(emptyList<MoverRow>(), rowsFor(null, MoversTab.HALTS))
        assertEquals(listOf("1m", "5m", "15m", "day"), MOVERS_WINDOWS.map { it.value })

        // rv 2.46 is rounded to one decimal and given the × sign.
        assertEquals("2.5×", metricFor(g, MoversTab.GAINERS))
        assertNull(metricFor(l, MoversTab.LOSERS))
        assertEquals("LUDP", metricFor(h, MoversTab.HALTS))
        // On the Halts tab only the reason counts; a row without one gives null even when it has
        // rv.
        assertNull(metricFor(g, MoversTab.HALTS))
    }
}
