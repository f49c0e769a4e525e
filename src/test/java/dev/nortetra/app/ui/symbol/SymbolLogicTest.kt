/*
 * Checks SymbolLogic: folding live one-minute bars into the bars of the chosen timeframe, bucket
 * arithmetic, the stats rows, header notes and which rules relate to a symbol. A bar is a list of
 * time, open, high, low, close and volume, with time in epoch ms. mergeLiveBar takes and returns a
 * map of per-minute volumes, so repeated updates of one minute add only their change.
 */
package dev.nortetra.app.ui.symbol

import dev.nortetra.app.data.api.HaltInfo
import dev.nortetra.app.data.api.Quote
import dev.nortetra.app.data.api.SymbolDetail
import dev.nortetra.app.data.api.SymbolStats
import dev.nortetra.app.data.db.RuleEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SymbolLogicTest {
    /**
     * One minute in milliseconds, a Double to match bar times.
     */
    private val m = 60_000.0
    private fun bar(t: Double, o: Double, h: Double, l: Double, c: Double, v: Double) = listOf(t, o, h, l, c, v)

    @Test fun oneMinuteLiveBarReplacesTheSameMinuteAndAppendsANewOne() {
        val bars = listOf(bar(0.0, 10.0, 11.0, 9.0, 10.5, 100.0), bar(m, 10.5, 11.0, 10.0, 10.8, 50.0))
        val vols = mapOf(1L to 5.0)
        // On 1m, a bar with the last bar's time replaces it whole, and the minute volumes pass
        // through unchanged.
        val same = SymbolLogic.mergeLiveBar(bars, vols, bar(m, 10.5, 12.0, 10.0, 11.9, 80.0), "1m")
        assertEquals(listOf(bars[0], bar(m, 10.5, 12.0, 10.0, 11.9, 80.0)), same.bars)
        assertEquals(vols, same.minuteVolumes)
        // A later minute is appended as a new bar.
        val next = SymbolLogic.mergeLiveBar(bars, vols, bar(2 * m, 11.0, 11.0, 11.0, 11.0, 1.0), "1m")
        assertEquals(3, next.bars.size)
        assertEquals(2 * m, next.bars.last()[0], 0.0)
    }

    @Test fun bucketedLiveBarsFoldWithVolumeDeltas() {
        // A 5m bucket at 5m holding minute 5 so far.
        var r = SymbolLogic.mergeLiveBar(emptyList(), emptyMap(), bar(5 * m, 10.0, 10.5, 9.8, 10.2, 100.0), "5m")
        assertEquals(listOf(bar(5 * m, 10.0, 10.5, 9.8, 10.2, 100.0)), r.bars)
        // The same minute again with v 130 adds 30; a repeat of 130 adds nothing.
        r = SymbolLogic.mergeLiveBar(r.bars, r.minuteVolumes, bar(5 * m, 10.0, 10.9, 9.8, 10.7, 130.0), "5m")
        r = SymbolLogic.mergeLiveBar(r.bars, r.minuteVolumes, bar(5 * m, 10.0, 10.9, 9.8, 10.7, 130.0), "5m")
        assertEquals(listOf(bar(5 * m, 10.0, 10.9, 9.8, 10.7, 130.0)), r.bars)
        // The next minute keeps the open, widens high/low, takes the close and adds its full volume.
        r = SymbolLogic.mergeLiveBar(r.bars, r.minuteVolumes, bar(6 * m, 10.7, 11.2, 9.5, 11.0, 40.0), "5m")
        // The open 10.0 stays, high is max(10.9, 11.2) = 11.2, low is min(9.8, 9.5) = 9.5, and
        // close is 11.0.
        assertEquals(listOf(bar(5 * m, 10.0, 11.2, 9.5, 11.0, 170.0)), r.bars)
        // Keys are minute starts in ms: 5 * 60000 = 300000 holds 130 and 360000 holds 40, so the
        // bucket volume is 130 + 40 = 170.
        assertEquals(mapOf(300_000L to 130.0, 360_000L to 40.0), r.minuteVolumes)
        // Minute 10 opens the next bucket from its own values; the old minutes are pruned.
        r = SymbolLogic.mergeLiveBar(r.bars, r.minuteVolumes, bar(10 * m, 11.0, 11.1, 10.9, 11.05, 7.0), "5m")
        assertEquals(bar(10 * m, 11.0, 11.1, 10.9, 11.05, 7.0), r.bars.last())
        assertEquals(2, r.bars.size)
        // Minutes before the new bucket are dropped, leaving only 600000.
        assertEquals(mapOf(600_000L to 7.0), r.minuteVolumes)
        // 15m and 1D fold minutes into their own buckets.
        val d = SymbolLogic.mergeLiveBar(emptyList(), emptyMap(), bar(86_400_000.0 + 7 * m, 1.0, 1.0, 1.0, 1.0, 1.0), "1D")
        // 86400000 + 7 minutes floors to the day bucket at 86400000.
        assertEquals(86_400_000.0, d.bars.single()[0], 0.0)
        val q = SymbolLogic.mergeLiveBar(emptyList(), emptyMap(), bar(29 * m, 1.0, 1.0, 1.0, 1.0, 1.0), "15m")
        // 29 minutes floors to the 15-minute bucket starting at 15 minutes.
        assertEquals(15 * m, q.bars.single()[0], 0.0)
    }

    @Test fun bucketStartFloorsToTheFrame() {
        assertEquals(300_000L, SymbolLogic.bucketStart(420_000, 300_000))
        assertEquals(300_000L, SymbolLogic.bucketStart(300_000, 300_000))
        // Floors rather than truncates, so -1 goes to the bucket below zero.
        assertEquals(-300_000L, SymbolLogic.bucketStart(-1, 300_000))
        // A zero frame returns the time unchanged instead of dividing by zero.
        assertEquals(1234L, SymbolLogic.bucketStart(1234, 0))
        // An unknown timeframe is treated as one minute.
        assertEquals(60_000L, SymbolLogic.tfMillis("unknown"))
    }

    @Test fun statsRowsFormatValuesAndDashMissingOnes() {
        val d = SymbolDetail(
            s = "AAPL",
            quote = Quote(p = 231.0, o = 229.5, h = 232.25, l = 228.0, prevClose = 229.0, v = 52_300_000.0),
            stats = SymbolStats(relVol5m = 2.43, atr14 = 3.456, pct1m = -0.123, pct5m = 12.34),
        )
        // Prices take two decimals and 52,300,000 shows as 52.30M. 2.43 gives 2.4×, -0.123 gives
        // −0.12% with the Unicode minus, 12.34 gives +12.3%, and missing stats give a dash.
        assertEquals(
            listOf(
                "Open" to "229.50", "Day range" to "228.00 – 232.25", "Prev close" to "229.00",
                "Volume" to "52.30M", "Rel vol 5m" to "2.4×", "Rel vol day" to "—", "ATR (14)" to "3.46",
                "1m" to "−0.12%", "5m" to "+12.3%", "15m" to "—",
            ),
            SymbolLogic.statsRows(d),
        )
        val bare = SymbolLogic.statsRows(SymbolDetail(s = "X", quote = Quote(p = 1.0, h = 2.0)))
        // With only price and high set, every row is a dash, so Day range needs both high and low.
        assertEquals(listOf("—"), bare.map { it.second }.distinct())
    }

    @Test fun headerNotesAndRelatedRules() {
        assertEquals("mid-quote", SymbolLogic.priceSourceNote(Quote(p = 1.0, src = "mid")))
        assertNull(SymbolLogic.priceSourceNote(Quote(p = 1.0)))
        assertEquals("Halted · LUDP", SymbolLogic.haltBannerText(HaltInfo("LUDP", 1)))
        // A halt that has a resume time shows no banner.
        assertNull(SymbolLogic.haltBannerText(HaltInfo("LUDP", 1, resumedAt = 2)))

        fun rule(id: Int, scope: String, symbol: String? = null) =
            RuleEntity(id, "r$id", scope, symbol, "{}", "normal", "normal", 0, "rth", true, null)
        val rules = listOf(rule(1, "symbol", "AAPL"), rule(2, "symbol", "MSFT"), rule(3, "watchlist"), rule(4, "universe"))
        // Symbol rules match only their own symbol, the watchlist rule joins only when
        // watchlisted, and the universe rule is listed in neither case.
        assertEquals(listOf(1), SymbolLogic.relatedRules(rules, "AAPL", watchlisted = false).map { it.id })
        assertEquals(listOf(1, 3), SymbolLogic.relatedRules(rules, "AAPL", watchlisted = true).map { it.id })
    }
}
