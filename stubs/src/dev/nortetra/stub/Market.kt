// The project's stand-in for its alert server (not the real server): symbol universe and seeded price walk.
package dev.nortetra.stub

import java.io.File
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val MINUTE = 60_000L
const val DAY = 86_400_000L

/** One row of symbols.csv. */
class SymbolInfo(
    val s: String, val name: String, val exchange: String, val type: String,
    val conid: Long?, val prevClose: Double, val avgVol: Double,
)

fun readSymbols(file: File): List<SymbolInfo> = file.readLines()
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("symbol,") }
    .map { line ->
        val f = line.split(",").map { it.trim() }
        require(f.size >= 7) { "symbols.csv: 7 columns expected in \"$line\"" }
        SymbolInfo(f[0].uppercase(), f[1], f[2], f[3], f[4].toLongOrNull(), f[5].toDouble(), f[6].toDouble())
    }

/** A candle [t, o, h, l, c, v]; t is the bucket start in epoch ms. */
class Bar(val t: Long, var o: Double, var h: Double, var l: Double, var c: Double, var v: Double = 0.0) {
    fun add(p: Double, vol: Double) { h = max(h, p); l = min(l, p); c = p; v += vol }
    fun json(): JsonArray = JsonArray(listOf(t.toDouble(), r2(o), r2(h), r2(l), r2(c), v.roundToLong().toDouble()).map { JsonPrimitive(it) })
}

class Halt(val reason: String, val haltedAt: Long, val until: Long) {
    var resumedAt: Long? = null
    fun json(): JsonObject = buildJsonObject {
        put("reason", reason); put("halted_at", haltedAt); put("resumed_at", resumedAt)
    }
}

/** A halt or resume that happened on the last tick. */
class MarketEvent(val t: Long, val kind: String, val s: String, val detail: String)

class Ticker(val info: SymbolInfo, val sigma: Double) {
    var price = info.prevClose
    val minutes = ArrayList<Bar>()          // 1m bars, oldest first; the last one is still forming
    val daily = ArrayList<Bar>()            // days before the session
    val samples = ArrayDeque<Pair<Long, Double>>() // (t, price) of recent ticks, for window moves
    var dayOpen = 0.0; var dayHigh = 0.0; var dayLow = 0.0; var dayVol = 0.0; var dayDollarVol = 0.0
    var halt: Halt? = null
    val halts = ArrayList<Halt>()
    var burstUntil = 0L
    var lastTs = 0L
}

/**
 * Prices move every tick by a seeded random walk pulled gently back toward the previous close
 * (so a long run stays plausible); volume is noisy with occasional bursts; big 5m moves halt a
 * symbol for a while. Quotes, bars, sparks, movers and relative volume are all read from here.
 * The stand-in's market is always in the regular session.
 */
class Market(symbols: List<SymbolInfo>, seed: Long, now: Long, historyMinutes: Int = 240) {
    private val rnd = java.util.Random(seed)
    val tickers = LinkedHashMap<String, Ticker>()
    val sessionStart = (now / MINUTE) * MINUTE - historyMinutes * MINUTE
    val events = ArrayDeque<MarketEvent>()
    var lastTickAt = now
    var ticks = 0L

    init {
        for (info in symbols) {
            val sigma = (if (info.type == "etf") 0.00025 else 0.0005) * (if (info.prevClose < 50) 1.8 else 1.0)
            val tk = Ticker(info, sigma)
            tickers[info.s] = tk
            seedDaily(tk)
            tk.price = info.prevClose * exp(rnd.nextGaussian() * 0.01) // the opening gap
            tk.dayOpen = tk.price; tk.dayHigh = tk.price; tk.dayLow = tk.price
            // Replay the session so far second by second, so charts and windows have history.
            var t = sessionStart
            while (t < now) { step(tk, t, 1000); t += 1000 }
        }
        lastTickAt = now
    }

    private fun seedDaily(tk: Ticker) {
        val sd = tk.sigma * 40 // daily spread of the history, about 2% for a stock
        var close = tk.info.prevClose
        val first = (sessionStart / DAY) * DAY
        val bars = ArrayList<Bar>()
        for (k in 1..60) {
            val open = close * exp(rnd.nextGaussian() * sd * 0.6)
            val hi = max(open, close) * (1 + abs(rnd.nextGaussian()) * sd * 0.4)
            val lo = min(open, close) * (1 - abs(rnd.nextGaussian()) * sd * 0.4)
            bars += Bar(first - k * DAY, open, hi, lo, close, tk.info.avgVol * exp(rnd.nextGaussian() * 0.3))
            close = open * exp(rnd.nextGaussian() * sd * 0.5)
        }
        tk.daily += bars.reversed()
    }

    /** One walk step of [dtMs] for [tk] at time [t], recorded into its bars and samples. */
    private fun step(tk: Ticker, t: Long, dtMs: Long) {
        val scale = sqrt(dtMs / 1000.0)
        val burst = t < tk.burstUntil
        if (!burst && rnd.nextDouble() < 1.0 / 1800 * scale * scale) tk.burstUntil = t + (60 + rnd.nextInt(120)) * 1000L
        val g = rnd.nextGaussian()
        val sigma = tk.sigma * scale * (if (burst) 2.0 else 1.0)
        val pull = -ln(tk.price / tk.info.prevClose) / 3600.0 * scale * scale
        tk.price *= exp(sigma * g + pull)
        val vol = (tk.info.avgVol / 23_400.0 * scale * scale * exp(0.5 * rnd.nextGaussian() - 0.125) *
            (1 + 2 * abs(g)) / 2.6 * (if (burst) 4.0 else 1.0)).roundToLong().toDouble()
        record(tk, t, vol)
    }

    private fun record(tk: Ticker, t: Long, vol: Double) {
        val p = tk.price
        val bucket = (t / MINUTE) * MINUTE
        val last = tk.minutes.lastOrNull()
        if (last != null && last.t == bucket) last.add(p, vol) else tk.minutes += Bar(bucket, p, p, p, p, vol)
        if (tk.minutes.size > 2000) tk.minutes.subList(0, tk.minutes.size - 2000).clear()
        tk.dayHigh = max(tk.dayHigh, p); tk.dayLow = min(tk.dayLow, p)
        tk.dayVol += vol; tk.dayDollarVol += vol * p
        tk.samples.addLast(t to p)
        while (tk.samples.first().first < t - 16 * MINUTE) tk.samples.removeFirst()
        tk.lastTs = t
    }

    /** Advance every symbol to [now]; returns the halts and resumes it caused. */
    fun tick(now: Long): List<MarketEvent> {
        val dt = (now - lastTickAt).coerceIn(1, 10_000)
        val out = ArrayList<MarketEvent>()
        for (tk in tickers.values) {
            val h = tk.halt
            if (h != null) {
                if (now >= h.until) {
                    h.resumedAt = now; tk.halt = null
                    out += MarketEvent(now, "resume", tk.info.s, "Trading resumed")
                }
                continue
            }
            step(tk, now, dt)
            val recent = tk.halts.lastOrNull()?.resumedAt ?: 0L
            if (now - recent < 10 * MINUTE) continue
            val move = pct(tk, 5 * MINUTE, now)
            val reason = when {
                abs(move) >= 5.0 -> "LUDP"
                rnd.nextDouble() < dt / 30_000_000.0 -> "T1"
                else -> null
            } ?: continue
            val halt = Halt(reason, now, now + (if (reason == "LUDP") 5 else 10) * MINUTE)
            tk.halt = halt; tk.halts += halt
            if (tk.halts.size > 20) tk.halts.removeAt(0)
            out += MarketEvent(now, "halt", tk.info.s, reason)
        }
        for (e in out) { events.addLast(e); if (events.size > 20) events.removeFirst() }
        lastTickAt = now
        ticks++
        return out
    }

    fun ticker(s: String): Ticker? = tickers[s.uppercase()]

    /** Price at time [t]: the last tick sample at or before it, else the open of that minute's bar. */
    fun priceAt(tk: Ticker, t: Long): Double {
        if (tk.samples.isNotEmpty() && tk.samples.first().first <= t) {
            for (i in tk.samples.indices.reversed()) if (tk.samples[i].first <= t) return tk.samples[i].second
        }
        val bucket = (t / MINUTE) * MINUTE
        return tk.minutes.firstOrNull { it.t >= bucket }?.o ?: tk.price
    }

    fun windowMs(window: String): Long? = when (window) {
        "1m" -> MINUTE
        "5m" -> 5 * MINUTE
        "15m" -> 15 * MINUTE
        else -> null
    }

    /** % move over the last [ms]; the day window is measured against the previous close. */
    fun pct(tk: Ticker, ms: Long?, now: Long = lastTickAt): Double {
        val base = if (ms == null) tk.info.prevClose else priceAt(tk, now - ms)
        return (tk.price / base - 1) * 100
    }

    fun dayChange(tk: Ticker) = (tk.price / tk.info.prevClose - 1) * 100
    fun gap(tk: Ticker) = (tk.dayOpen / tk.info.prevClose - 1) * 100

    private fun windowStart(ms: Long) = ((lastTickAt - ms) / MINUTE) * MINUTE
    private fun windowBars(tk: Ticker, ms: Long): List<Bar> = windowStart(ms).let { from -> tk.minutes.filter { it.t >= from } }

    /** Volume over the window against the 20-day average pace (390 regular minutes a day). */
    fun relVol(tk: Ticker, ms: Long?): Double {
        if (ms == null) {
            val elapsed = max(1.0, (lastTickAt - sessionStart) / MINUTE.toDouble())
            return tk.dayVol / (tk.info.avgVol * elapsed / 390.0)
        }
        // The window's bars start at the minute boundary before it, so the pace covers that span.
        val minutes = max(1.0, (lastTickAt - windowStart(ms)) / MINUTE.toDouble())
        return windowBars(tk, ms).sumOf { it.v } / (tk.info.avgVol * minutes / 390.0)
    }

    fun dollarVol(tk: Ticker, ms: Long?): Double =
        if (ms == null) tk.dayDollarVol else windowBars(tk, ms).sumOf { it.v * it.c }

    /** z-score of the last completed minute's volume against the 30 minutes before it. */
    fun volZ(tk: Ticker): Double {
        val done = tk.minutes.dropLast(1)
        if (done.size < 5) return 0.0
        val last = done.last().v
        val prev = done.dropLast(1).takeLast(30).map { it.v }
        val mean = prev.average()
        val sd = sqrt(prev.sumOf { (it - mean) * (it - mean) } / prev.size)
        return if (sd == 0.0) 0.0 else (last - mean) / sd
    }

    fun atr14(tk: Ticker): Double {
        val d = tk.daily.takeLast(15)
        return d.zipWithNext { a, b -> maxOf(b.h - b.l, abs(b.h - a.c), abs(b.l - a.c)) }.average()
    }

    fun spark(tk: Ticker, n: Int = 60): List<Double> = tk.minutes.takeLast(n).map { r2(it.c) }

    /** Bars for tf 1m/5m/15m/1D, optionally between [from] and [to] (bucket starts, epoch ms). */
    fun bars(tk: Ticker, tf: String, from: Long?, to: Long?): List<Bar>? {
        val out: List<Bar> = when (tf) {
            "1m" -> tk.minutes.takeLast(390)
            "5m", "15m" -> aggregate(tk.minutes, if (tf == "5m") 5 * MINUTE else 15 * MINUTE)
            "1D" -> tk.daily + aggregate(tk.minutes.filter { it.t >= sessionStart }, DAY)
            else -> return null
        }
        return out.filter { (from == null || it.t >= from) && (to == null || it.t <= to) }
    }

    private fun aggregate(src: List<Bar>, frame: Long): List<Bar> {
        val out = ArrayList<Bar>()
        for (b in src) {
            val t = Math.floorDiv(b.t, frame) * frame
            val last = out.lastOrNull()
            if (last != null && last.t == t) { last.h = max(last.h, b.h); last.l = min(last.l, b.l); last.c = b.c; last.v += b.v }
            else out += Bar(t, b.o, b.h, b.l, b.c, b.v)
        }
        return out
    }

    /** Halt shown on the symbol and in the halts list: current, or resumed within 30 minutes. */
    fun visibleHalt(tk: Ticker): Halt? = tk.halt ?: tk.halts.lastOrNull()?.takeIf { (it.resumedAt ?: 0) > lastTickAt - 30 * MINUTE }

    fun quote(tk: Ticker): JsonObject = buildJsonObject {
        val p = tk.price
        val spread = max(0.01, p * 0.0002)
        put("p", r2(p)); put("src", "trade"); put("ts", tk.lastTs)
        put("bid", r2(p - spread / 2)); put("ask", r2(p + spread / 2))
        put("prev_close", r2(tk.info.prevClose))
        put("o", r2(tk.dayOpen)); put("h", r2(tk.dayHigh)); put("l", r2(tk.dayLow)); put("v", tk.dayVol.roundToLong())
        put("chg", r2(p - tk.info.prevClose)); put("chg_pct", r2(dayChange(tk)))
    }

    fun stats(tk: Ticker): JsonObject = buildJsonObject {
        put("avg_vol_20d", tk.info.avgVol.roundToLong())
        put("avg_dollar_vol_20d", (tk.info.avgVol * tk.daily.takeLast(20).map { it.c }.average()).roundToLong())
        put("atr_14", r2(atr14(tk)))
        put("rel_vol_5m", r2(relVol(tk, 5 * MINUTE))); put("rel_vol_day", r2(relVol(tk, null)))
        put("pct_1m", r2(pct(tk, MINUTE))); put("pct_5m", r2(pct(tk, 5 * MINUTE))); put("pct_15m", r2(pct(tk, 15 * MINUTE)))
    }

    private fun moverRow(tk: Ticker, ms: Long?): JsonObject = buildJsonObject {
        val halt = visibleHalt(tk)
        put("s", tk.info.s); put("n", tk.info.name)
        put("p", r2(tk.price)); put("c", r2(pct(tk, ms)))
        put("rv", r2(relVol(tk, ms))); put("dv", dollarVol(tk, ms).roundToLong())
        put("h", tk.halt != null)
        if (halt != null) { put("reason", halt.reason); put("halted_at", halt.haltedAt); put("resumed_at", halt.resumedAt) }
    }

    /** Movers for a window (1m, 5m, 15m or day), or null for an unknown window. */
    fun movers(window: String): JsonObject? {
        val ms = windowMs(window)
        if (ms == null && window != "day") return null
        val rows = tickers.values.map { it to moverRow(it, ms) }
        fun c(o: JsonObject) = (o["c"] as JsonPrimitive).content.toDouble()
        fun rv(o: JsonObject) = (o["rv"] as JsonPrimitive).content.toDouble()
        return buildJsonObject {
            put("window", window); put("ts", lastTickAt)
            put("gainers", JsonArray(rows.map { it.second }.filter { c(it) > 0 }.sortedByDescending { c(it) }.take(20)))
            put("losers", JsonArray(rows.map { it.second }.filter { c(it) < 0 }.sortedBy { c(it) }.take(20)))
            put("volume", JsonArray(rows.map { it.second }.sortedByDescending { rv(it) }.take(20)))
            put("halts", JsonArray(rows.filter { visibleHalt(it.first) != null }
                .sortedByDescending { visibleHalt(it.first)!!.haltedAt }.map { it.second }))
        }
    }
}

fun r2(x: Double): Double = Math.round(x * 100) / 100.0
