package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.api.RuleCatalog
import dev.nortetra.app.data.api.RuleDto
import dev.nortetra.app.data.api.nortetraJson
import kotlin.math.abs
import kotlin.math.round
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Pure logic for the alert rule builder: summaries, labels, cooldown presets, and
 * client-side validation. Keeping this out of the Composables makes it directly
 * unit-testable and keeps the UI files small.
 *
 * The fallback defaults below are used when no rule catalog is available; otherwise
 * [signalKeys]/[signalLabelFor]/[windowedSignalKeys]/operators flow from the catalog instead.
 */
object RulesLogic {

    /** Cooldown presets in seconds; [cooldownLabel] renders these as friendly text. */
    val COOLDOWN_PRESETS = listOf(0, 300, 600, 900, 1800, 3600, -1)

    val DEFAULT_SCOPES = listOf("universe", "watchlist", "symbol", "positions")
    val DEFAULT_SESSIONS = listOf("pre", "rth", "post")

    val DEFAULT_SEVERITIES = listOf("critical", "high", "normal", "info")

    /** Fallback signal keys if the catalog hasn't loaded. */
    val DEFAULT_SIGNAL_KEYS = listOf("pct_move", "rel_volume", "vol_z", "gap", "day_change", "halt")

    /** Last-resort fallbacks when the catalog doesn't list a signal's operators/windows. */
    val DEFAULT_OPS = listOf(">=", "<=", "abs>=")
    val DEFAULT_WINDOWS = listOf("1m", "5m", "15m")

    /** Signals that require a `window` — any other signal needs none. Fallback for [windowedSignalKeys]. */
    private val DEFAULT_WINDOWED_SIGNALS = setOf("pct_move")

    private val SIGNAL_LABELS = mapOf(
        "pct_move" to "move",
        "rel_volume" to "rel vol",
        "vol_z" to "vol z",
        "day_change" to "day change",
        "gap" to "gap",
        "range_break" to "range break",
        "trade_rate" to "trade rate",
    )

    private val SIGNAL_UNITS = mapOf(
        "pct_move" to "%",
        "gap" to "%",
        "day_change" to "%",
        "rel_volume" to "×",
    )

    /** Signals whose label carries the window prefix (e.g. "5m move"). */
    private val WINDOWED_LABEL_SIGNALS = setOf("pct_move")

    /**
     * -1 is the once-per-day value. Any other value falls to the generic branch: 120 gives "2 min
     * cooldown" and 90 gives "90s cooldown".
     */
    fun cooldownLabel(cooldownS: Int): String = when (cooldownS) {
        -1 -> "Once per day"
        0 -> "No cooldown"
        300 -> "5 min cooldown"
        600 -> "10 min cooldown"
        900 -> "15 min cooldown"
        1800 -> "30 min cooldown"
        3600 -> "60 min cooldown"
        else -> if (cooldownS > 0 && cooldownS % 60 == 0) {
            "${cooldownS / 60} min cooldown"
        } else {
            "${cooldownS}s cooldown"
        }
    }

    /** Lowercase-first phrase form of [cooldownLabel] for running prose ("no cooldown"). */
    private fun cooldownPhrase(cooldownS: Int): String =
        cooldownLabel(cooldownS).replaceFirstChar { it.lowercase() }

    fun opLabel(op: String): String = when (op) {
        ">=" -> "\u2265"
        "<=" -> "\u2264"
        "abs>=" -> "|x| \u2265"
        else -> op
    }

    /**
     * The secondary line under a rule name: scope + sessions + cooldown, e.g.
     * "Watchlist · All sessions · 10 min cooldown". [symbol] is only used when [scope] is
     * "symbol", to render the literal ticker.
     */
    fun secondaryLine(scope: String, symbol: String?, sessions: List<String>, cooldownS: Int): String =
        "${scopeLabel(scope, symbol)} \u00b7 ${sessionsLabel(sessions)} \u00b7 ${cooldownPhrase(cooldownS)}"

    private fun scopeLabel(scope: String, symbol: String?): String = when (scope) {
        "universe" -> "Universe"
        "watchlist" -> "Watchlist"
        "positions" -> "Positions"
        "symbol" -> symbol?.takeIf { it.isNotBlank() }?.uppercase() ?: "Symbol"
        else -> scope.replaceFirstChar { it.uppercase() }
    }

    private fun sessionsLabel(sessions: List<String>): String {
        // Lowercased into a set so that case variants and duplicates count once.
        val set = sessions.map { it.lowercase() }.toSet()
        return when {
            set.isEmpty() -> "No sessions"
            // Any extra unknown sessions still count as "All sessions". Otherwise the output
            // follows DEFAULT_SESSIONS order and drops unknown values, so ["post", "pre"] gives
            // "PRE + POST".
            set.containsAll(DEFAULT_SESSIONS) -> "All sessions"
            else -> DEFAULT_SESSIONS.filter { it in set }.joinToString(" + ") { it.uppercase() }
        }
    }

    fun summarize(form: RuleForm): String = summarize(form.combinator, form.conditions, form.advancedConditionsJson)

    /** One-line human summary of a rule's conditions for list rows and headers.
     *  Advanced rules carry an opaque tree ([advancedJson] non-null) the builder can't decompose,
     *  so they render a fixed label — never decompose it here. Leaf phrasing lives in [leafSummary]. */
    fun summarize(combinator: Combinator, conditions: List<CondForm>, advancedJson: String?): String {
        // Checked before the conditions list, so an advanced rule never shows leaf phrases even if
        // it still holds conditions.
        if (advancedJson != null) return "Advanced condition"
        if (conditions.isEmpty()) return "No conditions"
        // The fixed halt text applies only when halt is the sole condition. Inside a longer list,
        // leafSummary renders halt as its own phrase.
        if (conditions.size == 1 && conditions[0].signal == "halt") return "Halt or resumption"
        val glue = if (combinator == Combinator.ANY) " or " else " and "
        return conditions.joinToString(glue) { c -> leafSummary(c) }
    }

    /** Human phrase for one simple-mode leaf, e.g. `5m move ≥ +3%`, `rel vol ≥ 2×`, `|vol z| ≥ 3`.
     *  Unit-aware (`%` prepends a sign; `×` = "times"), `abs>=` shows `|x|` + magnitude, `halt` is fixed. */
    internal fun leafSummary(c: CondForm): String {
        if (c.signal == "halt") return "Halt or resumption"
        val name = signalLabel(c.signal, c.window)
        val unit = SIGNAL_UNITS[c.signal].orEmpty()
        // Unparseable input renders as 0 here. Rejecting it is left to validateRule.
        val value = c.value.toDoubleOrNull() ?: 0.0
        return when (c.op) {
            ">=" -> "$name ≥ ${signedNum(value, unit)}"
            "<=" -> "$name ≤ ${signedNum(value, unit)}"
            "abs>=" -> "|$name| ≥ ${fmtNum(abs(value))}$unit"
            else -> "$name ${c.op} ${fmtNum(value)}$unit"
        }
    }

    private fun signalLabel(signal: String, window: String?): String {
        // Unknown keys fall back to the key with underscores as spaces, e.g. "trade_x" becomes
        // "trade x".
        val base = SIGNAL_LABELS[signal] ?: signal.replace('_', ' ')
        // Only signals in WINDOWED_LABEL_SIGNALS get the window prefix. A blank window leaves the
        // bare label, e.g. "move".
        return if (signal in WINDOWED_LABEL_SIGNALS && !window.isNullOrBlank()) "$window $base" else base
    }

    /** Render a value; percent values get an explicit sign (`+` or `−`) before their magnitude. */
    private fun signedNum(value: Double, unit: String): String {
        val mag = fmtNum(if (unit == "%") abs(value) else value)
        // Percent values always carry a sign: 3 gives "+3%", -2 gives "−2%", and 0 gives "+0%".
        // Other units keep the raw sign, so -2 with "×" prints "-2×".
        val sign = if (unit == "%" && value >= 0.0) "+" else if (unit == "%") "\u2212" else ""
        return "$sign$mag$unit"
    }

    /** Compact number: drops a trailing ".0" on integral values, keeps ≤2 decimals otherwise. */
    private fun fmtNum(v: Double): String {
        // Rounds to two decimals before the integral check, so 2.999 becomes 3.0 and prints "3",
        // while 1.234 prints "1.23".
        val rounded = round(v * 100.0) / 100.0
        val whole = rounded.toLong()
        return if (rounded == whole.toDouble()) whole.toString() else rounded.toString()
    }

    /** Signal keys to pick from: the catalog, if it carried any, else [DEFAULT_SIGNAL_KEYS]. */
    fun signalKeys(catalog: RuleCatalog?): List<String> =
        catalog?.signals?.map { it.key }?.takeIf { it.isNotEmpty() } ?: DEFAULT_SIGNAL_KEYS

    /** Human label for a signal key: the catalog's label if provided, else a title-cased key. */
    fun signalLabelFor(signal: String, catalog: RuleCatalog?): String =
        catalog?.signals?.find { it.key == signal }?.label
            ?: signal.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** Windows a signal supports. A signal the catalog marks window-free yields `[]`. */
    fun windowsFor(signal: String, catalog: RuleCatalog?): List<String> {
        val spec = catalog?.signals?.find { it.key == signal }
        // A catalog entry wins even when its windows list is empty, which marks the signal
        // window-free. opsFor instead falls back to DEFAULT_OPS when the list is empty.
        if (spec != null) return spec.windows
        return if (signal in DEFAULT_WINDOWED_SIGNALS) DEFAULT_WINDOWS else emptyList()
    }

    /** Operators a signal supports. */
    fun opsFor(signal: String, catalog: RuleCatalog?): List<String> =
        catalog?.signals?.find { it.key == signal }?.ops?.takeIf { it.isNotEmpty() } ?: DEFAULT_OPS

    /** Signal keys that REQUIRE a window (client precondition): catalog signals with non-empty
     *  `windows`, else [DEFAULT_WINDOWED_SIGNALS]. */
    fun windowedSignalKeys(catalog: RuleCatalog?): Set<String> =
        catalog?.signals?.filter { it.windows.isNotEmpty() }?.map { it.key }?.toSet()
            ?: DEFAULT_WINDOWED_SIGNALS

    /** Client-side precondition check. Returns human-readable problems; empty = OK to save.
     *  Advanced mode only checks name/sessions/scope. */
    fun validateRule(form: RuleForm, catalog: RuleCatalog?): List<String> = buildList {
        if (form.name.isBlank()) add("Name is required")
        if (form.sessions.isEmpty()) add("Select at least one session")
        if (form.scope == "symbol" && form.symbol.isNullOrBlank()) add("Symbol is required")
        // Advanced rules skip every per-condition check, since their tree is opaque to the
        // builder.
        if (!form.isAdvanced) {
            if (form.conditions.isEmpty()) add("At least one condition is required")
            val windowed = windowedSignalKeys(catalog)
            form.conditions.forEachIndexed { i, c ->
                val n = i + 1
                // Halt leaves skip both the number and the window checks.
                if (c.signal == "halt") {
                    // Halt leaf: value and window are unused.
                } else {
                    if (c.value.toDoubleOrNull() == null) add("Condition $n: value must be a number")
                    // Which signals need a window depends on the catalog, so the same form can
                    // pass or fail depending on which catalog is loaded.
                    if (c.signal in windowed && c.window.isNullOrBlank()) {
                        add("Condition $n: window is required")
                    }
                }
            }
        }
    }

    /** Confirmation text after a test fire. [sent] is the number of devices reached;
     *  `null` renders the generic message. */
    fun testFireMessage(sent: Int?): String = when (sent) {
        null -> "Test alert sent"
        // Zero takes the plural branch: "Sent to 0 devices".
        1 -> "Sent to 1 device"
        else -> "Sent to $sent devices"
    }
}

/**
 * Conversions between the wire-shape [RuleDto] and the editor's flat form.
 */

internal fun RuleForm.toRuleDto(): RuleDto = RuleDto(
    id = id,
    name = name,
    scope = scope,
    symbol = if (scope == "symbol") symbol?.trim()?.uppercase()?.takeIf { it.isNotBlank() } else null,
    conditions = advancedConditionsJson?.let { nortetraJson.parseToJsonElement(it) }
        ?: buildConditions(combinator, conditions),
    severity = severity,
    toneChannel = toneChannel,
    cooldownS = cooldownS,
    session = RulesLogic.DEFAULT_SESSIONS.filter { it in sessions },          // keep the canonical order
    enabled = enabled,
    builtin = builtin,
)

internal fun RuleDto.toForm(): RuleForm {
    val parsed = parseConditions(conditions)
    return RuleForm(
        id = id,
        name = name,
        scope = scope,
        symbol = symbol,
        combinator = parsed.combinator,
        conditions = parsed.leaves,
        sessions = session.toSet(),
        cooldownS = cooldownS,
        severity = severity,
        toneChannel = toneChannel ?: severity,
        enabled = enabled,
        builtin = builtin,
        advancedConditionsJson = parsed.advancedJson,
    )
}

private fun parseConditions(element: JsonElement): ParsedConditions {
    // Any shape the flat editor can't show is kept verbatim as advancedJson, which toRuleDto then
    // sends back unchanged.
    val obj = element as? JsonObject ?: return ParsedConditions(Combinator.ALL, emptyList(), element.toString())
    return when {
        // "all" is checked before "any", so an object carrying both keys is read as ALL.
        obj.containsKey("all") -> parseGroup(obj["all"], Combinator.ALL, element)
        obj.containsKey("any") -> parseGroup(obj["any"], Combinator.ANY, element)
        obj.containsKey("signal") -> leafFrom(obj)?.let { ParsedConditions(Combinator.ALL, listOf(it), null) }
            ?: ParsedConditions(Combinator.ALL, emptyList(), element.toString())
        else -> ParsedConditions(Combinator.ALL, emptyList(), element.toString())
    }
}

private fun parseGroup(group: JsonElement?, combinator: Combinator, original: JsonElement): ParsedConditions {
    val arr = group as? JsonArray ?: return ParsedConditions(combinator, emptyList(), original.toString())
    // The returns inside this lambda leave parseGroup itself, so one non-object child, nested
    // group or leaf without a signal sends the whole original into advanced JSON with no leaves.
    val leaves = arr.mapNotNull { child ->
        val childObj = child as? JsonObject ?: return ParsedConditions(combinator, emptyList(), original.toString())
        if (childObj.containsKey("all") || childObj.containsKey("any")) return ParsedConditions(combinator, emptyList(), original.toString())
        leafFrom(childObj)
            ?: return ParsedConditions(combinator, emptyList(), original.toString())
    }
    return ParsedConditions(combinator, leaves, null)
}

private fun leafFrom(leaf: JsonObject): CondForm? {
    // A missing, null or non-primitive signal rejects the leaf. Other fields that aren't
    // primitives are read as absent.
    val signal = (leaf["signal"] as? JsonPrimitive)?.contentOrNull ?: return null
    if (signal == "halt") return CondForm(signal, null, "", "") // halt carries no window/op/value
    val window = (leaf["window"] as? JsonPrimitive)?.contentOrNull
    val op = (leaf["op"] as? JsonPrimitive)?.contentOrNull ?: ""
    val value = (leaf["value"] as? JsonPrimitive)?.contentOrNull ?: ""
    return CondForm(signal, window, op, value)
}

/**
 * Build conditions JSON: an empty group is `{all:[]}`; a SINGLE leaf is emitted BARE (never wrapped);
 * a group of 2+ wraps in its combinator.
 */
private fun buildConditions(combinator: Combinator, conditions: List<CondForm>): JsonElement = when {
    // This parses back as ALL with an empty leaf list.
    conditions.isEmpty() -> buildJsonObject { putJsonArray("all") { } }
    // A lone leaf is written bare and parses back as ALL, so a one-leaf ANY group reloads as ALL.
    conditions.size == 1 -> leafJson(conditions[0])
    else -> {
        val key = if (combinator == Combinator.ANY) "any" else "all"
        buildJsonObject { putJsonArray(key) { conditions.forEach { add(leafJson(it)) } } }
    }
}

/** A leaf serialised BARE (no window/op/value for halt; window only when non-blank). */
private fun leafJson(c: CondForm): JsonObject = buildJsonObject {
    put("signal", c.signal)
    if (c.signal != "halt") {
        if (!c.window.isNullOrBlank()) put("window", c.window)                    // omitted when blank
        put("op", c.op)
        // Non-numeric text becomes 0.0, so "1.5" gives 1.5 but "abc" or "" gives 0.0.
        put("value", c.value.toDoubleOrNull() ?: 0.0)                             // best-effort JSON number
    }
}
