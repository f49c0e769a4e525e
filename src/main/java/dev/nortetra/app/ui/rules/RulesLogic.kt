package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.api.RuleCatalog
import kotlin.math.abs
import kotlin.math.round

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
        val r = round(v * 100.0) / 100.0
        val whole = r.toLong()
        return if (r == whole.toDouble()) whole.toString() else r.toString()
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
