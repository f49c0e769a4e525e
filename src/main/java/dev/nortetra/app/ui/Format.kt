package dev.nortetra.app.ui

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Human-readable formatting for prices, percentages, volume and time.
 *
 * Pure functions with zero Android dependency. The [time] and [latency] helpers take
 * explicit input values so they are deterministic.
 *
 * Using [usSymbols] everywhere keeps the digits stable regardless of the device locale.
 */
object Format {

    /**
     * Only pct uses this sign. DecimalFormat output elsewhere keeps the ASCII hyphen for
     * negatives.
     */
    private const val MINUS = '\u2212' // − (true minus, not a hyphen)
    private const val TIMES = '\u00D7' // ×

    /**
     * Values of magnitude 1 or more get grouping and two decimals, so 1234.5 gives "1,234.50".
     * Smaller ones get four decimals, so 0.012345 gives "0.0123".
     */
    fun price(value: Double): String = if (abs(value) >= 1.0) {
        priceGrouped.format(value)
    } else {
        priceSmall.format(value)
    }

    fun pct(value: Double): String {
        // Exact zero is unsigned and skips formatting.
        if (value == 0.0) return "0.00%"
        val sign = if (value > 0.0) "+" else MINUS.toString()
        val magnitude = abs(value)
        // Two decimals below 10 and one above, so 3.456 gives "+3.46%" and -12.34 gives "−12.3%".
        val decimals = if (magnitude < 10.0) 2 else 1
        // Rounding can promote e.g. 9.996 up to 10.00; fall back to one decimal when that happens.
        val body = formatFixed(magnitude, decimals)
        val finalBody = if (decimals == 2 && body.toDouble() >= 10.0) {
            formatFixed(magnitude, 1)
        } else {
            body
        }
        // A magnitude that rounds to zero is shown as the unsigned zero.
        if (finalBody.toDouble() == 0.0) return "0.00%"
        return "$sign$finalBody%"
    }

    fun relVol(value: Double): String = "${oneDecimal.format(value)}$TIMES"

    /**
     * The fraction is dropped by truncating toward zero before the suffix is chosen.
     */
    fun volume(value: Double): String = volume(value.toLong())

    fun volume(value: Long): String {
        // The magnitude picks the suffix, so negatives get the same unit as positives, e.g. -2500
        // gives "-2.5K". A value that rounds up to 1000 of a unit takes the next one (999,950 is
        // "1.00M").
        val magnitude = abs(value)
        return when {
            magnitude < 1_000L -> value.toString()
            magnitude < 999_950L -> "${oneDecimal.format(value / 1_000.0)}K"
            magnitude < 999_995_000L -> "${twoDecimals.format(value / 1_000_000.0)}M"
            else -> "${oneDecimal.format(value / 1_000_000_000.0)}B"
        }
    }

    /** `HH:mm:ss` for instants on the same local day as [nowMillis], else `MMM d HH:mm`. */
    fun time(epochMillis: Long, nowMillis: Long, zone: ZoneId): String {
        val then = Instant.ofEpochMilli(epochMillis).atZone(zone)
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // Dates are compared in the given zone, so an instant just before local midnight gets the
        // date form.
        return if (then.toLocalDate() == today) {
            then.format(TIME_TODAY)
        } else {
            then.format(TIME_OTHER_DAY)
        }
    }

    /** `432 ms` under one second, `1.2 s` at or above. */
    fun latency(ms: Long): String = if (ms < 1_000L) {
        "$ms ms"
    } else {
        "${oneDecimal.format(ms / 1_000.0)} s"
    }

    private fun formatFixed(value: Double, decimals: Int): String =
        if (decimals == 2) twoDecimals.format(value) else oneDecimal.format(value)

    private val usSymbols: DecimalFormatSymbols = DecimalFormatSymbols(Locale.US)

    private val priceGrouped = DecimalFormat("#,##0.00", usSymbols)
    private val priceSmall = DecimalFormat("0.0000", usSymbols)
    private val oneDecimal = DecimalFormat("0.0", usSymbols)
    private val twoDecimals = DecimalFormat("0.00", usSymbols)

    private val TIME_TODAY: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
    private val TIME_OTHER_DAY: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.US)
}
