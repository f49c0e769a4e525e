/*
 * Pins Format's output for prices, signed percentages, volumes, relative volume, times of day and
 * latency. Each case shows a rounding or threshold boundary.
 */
package dev.nortetra.app.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

class FormatTest {
    @Test fun pricesGroupAboveOneAndShowFourDecimalsBelow() {
        assertEquals("1,234.50", Format.price(1234.5))
        assertEquals("1.00", Format.price(1.0))
        // Below 1 there are four decimals and no grouping: 0.012345 becomes 0.0123. A negative
        // price uses an ASCII hyphen.
        assertEquals("0.0123", Format.price(0.012345))
        assertEquals("-12.30", Format.price(-12.3))
    }

    @Test fun percentagesAreSignedWithTwoThenOneDecimal() {
        assertEquals("+3.46%", Format.pct(3.456))
        // Negative percentages use the Unicode minus sign. A magnitude of 10 or more shows one
        // decimal.
        assertEquals("\u221212.3%", Format.pct(-12.34))
        // 9.996 rounds up to 10, so it takes the one-decimal form.
        assertEquals("+10.0%", Format.pct(9.996))
        assertEquals("0.00%", Format.pct(0.0))
        // A value that rounds to zero is shown unsigned, even when it is negative.
        assertEquals("0.00%", Format.pct(-0.001))
    }

    @Test fun volumesAndRelativeVolume() {
        assertEquals("999", Format.volume(999L))
        assertEquals("2.5K", Format.volume(2_500L))
        assertEquals("-2.5K", Format.volume(-2_500L))
        // K and B show one decimal and M shows two; fractional input is rounded.
        assertEquals("52.30M", Format.volume(52_300_000.9))
        assertEquals("3.2B", Format.volume(3_200_000_000L))
        assertEquals("2.4\u00D7", Format.relVol(2.43))
    }

    @Test fun timeShowsSecondsTodayAndTheDateOtherwiseAndLatencyUnits() {
        val zone = ZoneId.of("America/New_York")
        val now = ZonedDateTime.of(2025, 3, 4, 0, 30, 0, 0, zone).toInstant().toEpochMilli()
        val earlier = ZonedDateTime.of(2025, 3, 4, 0, 5, 7, 0, zone).toInstant().toEpochMilli()
        val lastNight = ZonedDateTime.of(2025, 3, 3, 23, 59, 0, 0, zone).toInstant().toEpochMilli()
        // Within the same local day the time shows seconds; for an earlier day it shows "MMM d
        // HH:mm".
        assertEquals("00:05:07", Format.time(earlier, now, zone))
        assertEquals("Mar 3 23:59", Format.time(lastNight, now, zone))
        // In UTC both instants fall on March 4.
        assertEquals("04:59:00", Format.time(lastNight, now, ZoneId.of("UTC")))
        assertEquals("432 ms", Format.latency(432))
        // From 1,000 ms up, latency is shown in seconds with one decimal.
        assertEquals("1.2 s", Format.latency(1_234))
    }
}
