// The project's stand-in for its alert server (not the real server): rules, alerts and the rest of its in-memory state.
package dev.nortetra.stub

import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Signal(val key: String, val label: String, val windows: List<String>, val ops: List<String>)

/** The signals the stand-in evaluates (see Store.signalValue), served as the rule catalog. */
val SIGNALS = listOf(
    Signal("pct_move", "Move", listOf("1m", "5m", "15m"), listOf(">=", "<=", "abs>=")),
    Signal("rel_volume", "Relative volume", emptyList(), listOf(">=")),
    Signal("vol_z", "Volume z-score", emptyList(), listOf(">=", "abs>=")),
    Signal("gap", "Gap", emptyList(), listOf(">=", "<=", "abs>=")),
    Signal("day_change", "Day change", emptyList(), listOf(">=", "<=", "abs>=")),
    Signal("halt", "Halt / resume", emptyList(), emptyList()),
)
val SCOPES = listOf("universe", "watchlist", "symbol", "positions")
val SESSIONS = listOf("pre", "rth", "post")
val SEVERITIES = listOf("critical", "high", "normal", "info")

class BadRequest(val code: String, override val message: String) : Exception(message)

class Rule(
    val id: Int, val name: String, val scope: String, val symbol: String?, val conditions: JsonElement,
    val severity: String, val toneChannel: String?, val cooldownS: Int, val session: List<String>,
    val enabled: Boolean, val builtin: String?,
) {
    fun json(): JsonObject = buildJsonObject {
        put("id", id); put("name", name); put("scope", scope); put("symbol", symbol)
        put("conditions", conditions); put("severity", severity); put("tone_channel", toneChannel)
        put("cooldown_s", cooldownS); putJsonArray("session") { session.forEach { add(JsonPrimitive(it)) } }
        put("enabled", enabled); put("builtin", builtin)
    }

    companion object {
        /** A rule from a client body (RuleDto), checked; [builtin] is kept by the server, never taken from the body. */
        fun from(id: Int, o: JsonObject, builtin: String?, known: (String) -> Boolean): Rule {
            fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val name = str("name")?.trim().orEmpty()
            if (name.isEmpty()) throw BadRequest("invalid", "Name is required")
            val scope = str("scope") ?: throw BadRequest("invalid", "scope is required")
            if (scope !in SCOPES) throw BadRequest("invalid", "Unknown scope $scope")
            val symbol = str("symbol")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() && scope == "symbol" }
            if (scope == "symbol" && symbol == null) throw BadRequest("invalid", "Symbol is required")
            if (symbol != null && !known(symbol)) throw BadRequest("unknown_symbol", "Unknown symbol $symbol")
            val conditions = o["conditions"]?.takeIf { it is JsonObject } ?: throw BadRequest("invalid", "conditions must be an object")
            val severity = str("severity") ?: throw BadRequest("invalid", "severity is required")
            if (severity !in SEVERITIES) throw BadRequest("invalid", "Unknown severity $severity")
            val cooldown = o["cooldown_s"]?.let { (it as? JsonPrimitive)?.intOrNull } ?: 900
            if (cooldown < -1) throw BadRequest("invalid", "cooldown_s must be -1 or more")
            val session = (o["session"] as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() } ?: listOf("rth")
            if (session.any { it !in SESSIONS }) throw BadRequest("invalid", "Unknown session in $session")
            val enabled = (o["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true
            return Rule(id, name, scope, symbol, conditions, severity,
                str("tone_channel"), cooldown, session, enabled, builtin)
        }
    }
}

class Alert(
    val id: String, val seq: Long, val ruleId: Int?, val rule: String, val symbol: String,
    val severity: String, val channel: String, val title: String, val body: String, val escalation: Boolean,
    val metrics: JsonObject, val sourceTs: Long, val ingestTs: Long, val triggeredAt: Long,
) {
    var sentAt: Long? = null
    var receivedAt: Long? = null
    var ackedAt: Long? = null

    fun json(): JsonObject = buildJsonObject {
        put("id", id); put("seq", seq); put("rule_id", ruleId); put("rule", rule); put("symbol", symbol)
        put("severity", severity); put("channel", channel); put("title", title); put("body", body)
        put("escalation", escalation); put("metrics", metrics)
        put("source_ts", sourceTs); put("triggered_at", triggeredAt); put("sent_at", sentAt)
        put("received_at", receivedAt); put("acked_at", ackedAt)
    }
}

class WatchEntry(val symbol: String, val note: String, val addedAt: Long)

/** Everything the stand-in remembers besides the market; callers hold the server's lock. */
class Store(private val market: Market) {
    val rules = sortedMapOf<Int, Rule>()
    private var nextRuleId = 1
    val alerts = ArrayList<Alert>()                       // by seq, oldest first
    private var nextSeq = 1L
    val watchlist = ArrayList<WatchEntry>()
    val devices = LinkedHashMap<String, JsonObject>()     // token -> registration
    var settingsJson = "{}"
    /** Per (rule id, symbol): was the condition true on the last tick, and when it last fired. */
    private val lastTrue = HashMap<Pair<Int, String>, Boolean>()
    private val lastFired = HashMap<Pair<Int, String>, Alert>()
    val decideNanos = ArrayDeque<Long>()

    init {
        fun leaf(signal: String, window: String?, op: String, value: Double) = buildJsonObject {
            put("signal", signal); if (window != null) put("window", window); put("op", op); put("value", value)
        }
        addRule(null, "Big 5m move", "universe", leaf("pct_move", "5m", "abs>=", 3.0), "high", 900, "big_move")
        addRule(null, "Volume surge", "watchlist", buildJsonObject {
            putJsonArray("all") { add(leaf("rel_volume", null, ">=", 3.0)); add(leaf("pct_move", "1m", "abs>=", 1.0)) }
        }, "normal", 600, "volume_surge")
        addRule(null, "Halts and resumptions", "universe", buildJsonObject { put("signal", "halt") }, "critical", 0, "halts")
    }

    private fun addRule(symbol: String?, name: String, scope: String, cond: JsonElement, sev: String, cooldown: Int, builtin: String) {
        val id = nextRuleId++
        rules[id] = Rule(id, name, scope, symbol, cond, sev, null, cooldown, listOf("pre", "rth", "post"), true, builtin)
    }

    fun createRule(body: JsonObject): Rule {
        val r = Rule.from(nextRuleId, body, null) { market.ticker(it) != null }
        nextRuleId++
        rules[r.id] = r
        return r
    }

    fun updateRule(id: Int, body: JsonObject): Rule? {
        val old = rules[id] ?: return null
        val r = Rule.from(id, body, old.builtin) { market.ticker(it) != null }
        rules[id] = r
        return r
    }

    // --- alerts ---

    private fun symbolsFor(rule: Rule): List<String> = when (rule.scope) {
        "universe" -> market.tickers.keys.toList()
        "watchlist" -> watchlist.map { it.symbol }
        "symbol" -> listOfNotNull(rule.symbol)
        else -> emptyList() // positions: the stand-in has no broker link, so no positions
    }

    private fun leaves(c: JsonElement): List<JsonObject> = when {
        c !is JsonObject -> emptyList()
        c.containsKey("all") -> (c["all"] as? JsonArray).orEmpty().flatMap { leaves(it) }
        c.containsKey("any") -> (c["any"] as? JsonArray).orEmpty().flatMap { leaves(it) }
        else -> listOf(c)
    }

    private fun signalValue(tk: Ticker, leaf: JsonObject, halted: Set<String>): Double? {
        val window = (leaf["window"] as? JsonPrimitive)?.contentOrNull
        return when ((leaf["signal"] as? JsonPrimitive)?.contentOrNull) {
            "pct_move" -> market.pct(tk, market.windowMs(window ?: "5m") ?: return null)
            "rel_volume" -> market.relVol(tk, window?.let { market.windowMs(it) } ?: 5 * MINUTE)
            "vol_z" -> market.volZ(tk)
            "gap" -> market.gap(tk)
            "day_change" -> market.dayChange(tk)
            "halt" -> if (tk.info.s in halted) 1.0 else 0.0
            else -> null
        }
    }

    private fun holds(c: JsonElement, tk: Ticker, halted: Set<String>): Boolean {
        if (c !is JsonObject) return false
        (c["all"] as? JsonArray)?.let { a -> return a.isNotEmpty() && a.all { holds(it, tk, halted) } }
        (c["any"] as? JsonArray)?.let { a -> return a.any { holds(it, tk, halted) } }
        val v = signalValue(tk, c, halted) ?: return false
        if ((c["signal"] as? JsonPrimitive)?.contentOrNull == "halt") return v > 0
        val x = (c["value"] as? JsonPrimitive)?.doubleOrNull ?: return false
        return when ((c["op"] as? JsonPrimitive)?.contentOrNull) {
            ">=" -> v >= x
            "<=" -> v <= x
            ">" -> v > x
            "<" -> v < x
            "abs>=" -> abs(v) >= abs(x)
            else -> false
        }
    }

    /** Metrics the client reads (price, window, pct_move_<window>, rel_volume, spark, ...). */
    private fun metrics(tk: Ticker, rule: Rule, test: Boolean): JsonObject = buildJsonObject {
        val window = leaves(rule.conditions).firstNotNullOfOrNull { (it["window"] as? JsonPrimitive)?.contentOrNull } ?: "5m"
        put("price", r2(tk.price)); put("prev_close", tk.info.prevClose); put("window", window)
        for (w in listOf("1m", "5m", "15m")) put("pct_move_$w", r2(market.pct(tk, market.windowMs(w))))
        put("gap", r2(market.gap(tk))); put("day_change", r2(market.dayChange(tk)))
        put("rel_volume", r2(market.relVol(tk, market.windowMs(window) ?: 5 * MINUTE)))
        put("vol_z", r2(market.volZ(tk)))
        market.visibleHalt(tk)?.let { put("halt", it.json()) }
        putJsonArray("spark") { market.spark(tk, 30).forEach { add(JsonPrimitive(it)) } }
        if (test) put("test", true)
    }

    private fun title(tk: Ticker, rule: Rule, m: JsonObject, test: Boolean): String {
        val s = tk.info.s
        val first = leaves(rule.conditions).firstOrNull()
        val signal = (first?.get("signal") as? JsonPrimitive)?.contentOrNull
        fun num(k: String) = (m[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        val w = (m["window"] as JsonPrimitive).content
        val text = when (signal) {
            "halt" -> market.visibleHalt(tk)?.let { if (it.resumedAt == null) "$s halted · ${it.reason}" else "$s resumed" } ?: "$s halt or resumption"
            "rel_volume" -> "$s rel vol %.1f×".format(num("rel_volume"))
            "vol_z" -> "$s volume z %.1f".format(num("vol_z"))
            "gap" -> "$s gap %+.1f%%".format(num("gap"))
            "day_change" -> "$s %+.1f%% today".format(num("day_change"))
            else -> "$s %+.1f%% in %s".format(num("pct_move_$w"), w)
        }
        return if (test) "Test · $text" else text
    }

    private fun newAlert(rule: Rule, tk: Ticker, sourceTs: Long, ingestTs: Long, test: Boolean): Alert {
        val m = metrics(tk, rule, test)
        val key = rule.id to tk.info.s
        val prev = lastFired[key]
        val primary = { a: JsonObject -> (a["pct_move_${(a["window"] as JsonPrimitive).content}"] as? JsonPrimitive)?.doubleOrNull ?: 0.0 }
        // A repeat within 30 minutes that moved further than the last one is an escalation.
        val escalation = !test && prev != null && sourceTs - prev.triggeredAt < 30 * MINUTE && abs(primary(m)) > abs(primary(prev.metrics))
        val seq = nextSeq++
        val a = Alert("al_$seq", seq, rule.id, rule.name, tk.info.s, rule.severity, rule.toneChannel ?: rule.severity,
            title(tk, rule, m, test), "${rule.name} · ${tk.info.name} at %.2f".format(tk.price), escalation, m,
            sourceTs, ingestTs, System.currentTimeMillis())
        alerts += a
        if (!test) lastFired[key] = a
        return a
    }

    /** Evaluate every enabled rule after a market tick; returns the alerts that fired. */
    fun evaluate(sourceTs: Long, ingestTs: Long, marketEvents: List<MarketEvent>): List<Alert> {
        val t0 = System.nanoTime()
        val halted = marketEvents.map { it.s }.toSet()
        val out = ArrayList<Alert>()
        for (rule in rules.values) {
            if (!rule.enabled || "rth" !in rule.session) continue
            for (s in symbolsFor(rule)) {
                val tk = market.ticker(s) ?: continue
                val key = rule.id to s
                val now = holds(rule.conditions, tk, halted)
                val was = lastTrue[key] == true
                lastTrue[key] = now
                if (!now || was) continue
                val last = lastFired[key]?.triggeredAt
                val cooled = when {
                    last == null -> true
                    rule.cooldownS == -1 -> last / DAY != sourceTs / DAY
                    else -> sourceTs - last >= rule.cooldownS * 1000L
                }
                if (cooled) out += newAlert(rule, tk, sourceTs, ingestTs, test = false)
            }
        }
        decideNanos.addLast(System.nanoTime() - t0)
        if (decideNanos.size > 300) decideNanos.removeFirst()
        return out
    }

    /** A test alert for [rule]: its symbol, else the scope's latest halt (halt rules) or biggest mover in the rule's window. */
    fun testAlert(rule: Rule, sourceTs: Long): Alert {
        val candidates = symbolsFor(rule).mapNotNull { market.ticker(it) }.ifEmpty { market.tickers.values.toList() }
        val first = leaves(rule.conditions).firstOrNull()
        val tk = if ((first?.get("signal") as? JsonPrimitive)?.contentOrNull == "halt") {
            candidates.maxBy { market.visibleHalt(it)?.haltedAt ?: 0L }
        } else {
            val ms = market.windowMs((first?.get("window") as? JsonPrimitive)?.contentOrNull ?: "5m") ?: 5 * MINUTE
            candidates.maxBy { abs(market.pct(it, ms)) }
        }
        return newAlert(rule, tk, sourceTs, sourceTs, test = true)
    }

    fun alert(id: String): Alert? = alerts.firstOrNull { it.id == id }

    /** A page: since -> oldest first above [since]; otherwise newest first below [before] (if given). */
    fun page(limit: Int, before: Long?, since: Long?): JsonObject {
        val picked: List<Alert>
        val more: Boolean
        if (since != null) {
            val all = alerts.filter { it.seq > since }
            picked = all.take(limit); more = all.size > limit
        } else {
            val all = alerts.filter { before == null || it.seq < before }.asReversed()
            picked = all.take(limit); more = all.size > limit
        }
        return buildJsonObject {
            put("alerts", JsonArray(picked.map { it.json() }))
            put("next_before", if (since == null && more) picked.minOf { it.seq } else null)
            put("next_since", picked.maxOfOrNull { it.seq })
        }
    }

    // --- watchlist ---

    fun watchJson(e: WatchEntry, position: Int): JsonObject = buildJsonObject {
        val tk = market.ticker(e.symbol)
        put("symbol", e.symbol); put("n", tk?.info?.name ?: ""); put("position", position)
        put("note", e.note); put("added_at", e.addedAt)
        if (tk != null) put("quote", buildJsonObject {
            put("p", r2(tk.price)); put("chg_pct", r2(market.dayChange(tk))); put("rv", r2(market.relVol(tk, null)))
        })
    }

    fun watchlistJson(): JsonArray = JsonArray(watchlist.mapIndexed { i, e -> watchJson(e, i) })

    /** Listed symbols first in the given order, the rest after them in their old order. */
    fun reorder(symbols: List<String>) {
        val wanted = symbols.map { it.uppercase() }.distinct()
        val byName = watchlist.associateBy { it.symbol }
        val head = wanted.mapNotNull { byName[it] }
        val rest = watchlist.filter { it.symbol !in wanted }
        watchlist.clear(); watchlist += head + rest
    }
}

/** Nearest-rank percentile of a sorted, non-empty list. */
fun percentile(sorted: List<Long>, q: Double): Long = sorted[(ceil(q * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)]

/** {p50, p95} in ms, or null without values. */
fun pctl(values: List<Long>): JsonElement {
    if (values.isEmpty()) return JsonNull
    val sorted = values.sorted()
    return buildJsonObject { put("p50", percentile(sorted, 0.5)); put("p95", percentile(sorted, 0.95)) }
}
