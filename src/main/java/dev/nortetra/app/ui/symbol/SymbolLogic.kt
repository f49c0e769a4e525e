package dev.nortetra.app.ui.symbol

import dev.nortetra.app.data.api.HaltInfo
import dev.nortetra.app.data.api.Quote
import dev.nortetra.app.data.api.SymbolDetail
import dev.nortetra.app.data.db.RuleEntity
import dev.nortetra.app.ui.Format

/**
 * Pure helpers for the symbol screen. Covers:
 *  - live-bar merging into historical bar lists,
 *  - per-minute volume tracking at a timeframe bucket boundary
 *    (delta-aware volume aggregation),
 *  - mid-quote source sub-mark, halt banner text,
 *  - stats row formatting,
 *  - related-rules filter (scope symbol|watchlist).
 */
object SymbolLogic {

    /** Result of merging the live `bar:1m` into the historical bar list. */
    data class MergeResult(
        val bars: List<List<Double>>,
        /** Per-minute volumes of the trailing bucket, used to compute volume deltas. */
        val minuteVolumes: Map<Long, Double>
    )

    // Indices into a Bar array [t, o, h, l, c, v].
    private const val IDX_TIME = 0
    private const val IDX_OPEN = 1
    private const val IDX_HIGH = 2
    private const val IDX_LOW = 3
    private const val IDX_CLOSE = 4
    private const val IDX_VOLUME = 5

    /** Timeframe string -> milliseconds per candle. Defaults to 1m (60_000) for unknown/"1m". */
    fun tfMillis(tf: String): Long = when (tf) {
        "5m" -> 5 * 60_000L
        "15m" -> 15 * 60_000L
        "1D" -> 24 * 60 * 60_000L
        "1m" -> 60_000L
        else -> 60_000L
    }

    /** Bucket start (epoch ms) that [t] falls in for the given timeframe. */
    fun bucketStart(t: Long, tfMillis: Long): Long {
        // A non-positive frame length would divide by zero, so the time itself is used as its own
        // bucket.
        if (tfMillis <= 0L) return t
        // floorDiv rounds down for negative times too. Example: t=420_000 on 5m (300_000) gives
        // 300_000.
        return Math.floorDiv(t, tfMillis) * tfMillis
    }

    /**
     * Merge a live `bar:1m` frame [liveBar]=[t,o,h,l,c,v] into [bars] for [tf].
     *
     * For `tf == "1m"` the live bar replaces the current trailing bar if it shares
     * the same timestamp, otherwise it is appended (forming a partial trailing bar).
     *
     * For other timeframes (5m/15m/1D) the live bar folds into the partial trailing
     * bucket, with its volume added as a **delta** against the per-minute volume
     * recorded when that minute was last seen — so replaying the same v twice never
     * double-counts (delta = 0 on the second pass).
     */
    fun mergeLiveBar(
        bars: List<List<Double>>,
        minuteVolumes: Map<Long, Double>,
        liveBar: List<Double>,
        tf: String
    ): MergeResult {
        // The live bar needs six values in the [t, o, h, l, c, v] order on the non-1m path. Its
        // time is cut to a whole Long.
        val t = liveBar[IDX_TIME].toLong()
        if (tf == "1m") {
            val last = bars.lastOrNull()
            // Here minuteVolumes is passed on unchanged, since each 1m bar carries its own full
            // volume.
            val merged = if (last != null && last[IDX_TIME].toLong() == t) bars.dropLast(1) + listOf(liveBar)
                         else bars + listOf(liveBar)
            return MergeResult(bars = merged, minuteVolumes = minuteVolumes)
        }
        val frameMillis = tfMillis(tf)
        val bStart = bucketStart(t, frameMillis)

        // Delta-aware volume: live v minus the volume we previously saw for this
        // exact minute. First sighting => full v.
        val prevVol = minuteVolumes[t] ?: 0.0
        // Only the change since this minute was last seen is added. Example: frames of v=100 then
        // v=130 for one minute add 100 then 30, and a repeat of 130 adds 0. A smaller later v
        // gives a negative delta.
        val delta = liveBar[IDX_VOLUME] - prevVol
        // Record the latest volume for this minute, then prune minutes that
        // have rolled out of the trailing bucket (no longer needed for delta math).
        val updatedVolumes = (minuteVolumes + (t to liveBar[IDX_VOLUME]))
            .filterKeys { it >= bStart }

        val last = bars.lastOrNull()
        val newBars: List<List<Double>>
        // The trailing bar is extended only when its time equals this bucket's start. Any other
        // last bar starts a new bucket from the live bar's own values and full volume.
        if (last != null && last[IDX_TIME].toLong() == bStart) {
            val merged = listOf(
                bStart.toDouble(),
                last[IDX_OPEN],
                maxOf(last[IDX_HIGH], liveBar[IDX_HIGH]),
                minOf(last[IDX_LOW], liveBar[IDX_LOW]),
                liveBar[IDX_CLOSE],
                last[IDX_VOLUME] + delta
            )
            // The open stays from the bucket's first minute and the close comes from the newest
            // frame. The high and low widen, never narrow.
            newBars = bars.dropLast(1) + listOf(merged)
        } else {
            newBars = bars + listOf(
                listOf(
                    bStart.toDouble(),
                    liveBar[IDX_OPEN],
                    liveBar[IDX_HIGH],
                    liveBar[IDX_LOW],
                    liveBar[IDX_CLOSE],
                    liveBar[IDX_VOLUME]
                )
            )
        }
        return MergeResult(bars = newBars, minuteVolumes = updatedVolumes)
    }

    /**
     * Price-source sub-mark. Returns the sub-mark label to show under the price
     * when `src` is `"mid"`, or null otherwise (no decoration needed).
     */
    fun priceSourceNote(quote: Quote?): String? =
        if (quote?.src == "mid") "mid-quote" else null

    /** Halt banner copy, or null when not halted. "Resumed" is signalled by `resumedAt`. */
    fun haltBannerText(halt: HaltInfo?): String? =
        if (halt != null && halt.resumedAt == null) "Halted · ${halt.reason}" else null

    /** Stats strip rows: label -> formatted value. */
    fun statsRows(detail: SymbolDetail): List<Pair<String, String>> {
        val q = detail.quote
        val s = detail.stats
        return listOf(
            "Open" to (q?.o?.let(Format::price) ?: "—"),
            "Day range" to dayRange(q),
            "Prev close" to (q?.prevClose?.let(Format::price) ?: "—"),
            "Volume" to (q?.v?.let(Format::volume) ?: "—"),
            "Rel vol 5m" to (s.relVol5m?.let(Format::relVol) ?: "—"),
            "Rel vol day" to (s.relVolDay?.let(Format::relVol) ?: "—"),
            "ATR (14)" to (s.atr14?.let(Format::price) ?: "—"),
            "1m" to (s.pct1m?.let(Format::pct) ?: "—"),
            "5m" to (s.pct5m?.let(Format::pct) ?: "—"),
            "15m" to (s.pct15m?.let(Format::pct) ?: "—")
        )
    }

    /**
     * A dash is shown unless both low and high are present.
     */
    private fun dayRange(q: Quote?): String {
        val l = q?.l
        val h = q?.h
        return if (l != null && h != null) Format.price(l) + " – " + Format.price(h) else "—"
    }

    /** Rules that apply to a symbol: scope symbol matches the ticker, scope watchlist matches when watchlisted. */
    fun relatedRules(rules: List<RuleEntity>, symbol: String, watchlisted: Boolean): List<RuleEntity> =
        rules.filter { (it.scope == "symbol" && it.symbol == symbol) || (it.scope == "watchlist" && watchlisted) }
}
