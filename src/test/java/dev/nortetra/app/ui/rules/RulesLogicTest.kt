/*
 * Checks RulesLogic, the pure helpers behind the rule editor. They phrase a rule's conditions as a
 * one-line summary and turn scope, sessions and cooldown into a secondary line. They also choose
 * which windows and operators each signal offers and produce the validation messages for a form. A
 * small RuleCatalog fixture lets the catalog-backed lookups be compared with the built-in defaults
 * used when the catalog is null or has no signals.
 */
package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.api.RuleCatalog
import dev.nortetra.app.data.api.SignalSpec
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesLogicTest {
    /**
     * pct_move has both windows and ops, rel_volume has a null label and no ops, and gap has no
     * windows. vol_z, day_change, halt and trade_x are absent, so tests using them exercise the
     * fallbacks.
     */
    private val catalog = RuleCatalog(
        signals = listOf(
            SignalSpec("pct_move", "Move", listOf("1m", "5m"), listOf(">=", "<=")),
            SignalSpec("rel_volume", null, listOf("1d"), emptyList()),
            SignalSpec("gap", "Gap", emptyList(), listOf(">=")),
        ),
        scopes = emptyList(), sessions = emptyList(), severities = emptyList(),
    )

    /**
     * Picks the combinator from the any flag and passes the conditions and the optional advanced
     * JSON straight to summarize.
     */
    private fun summary(vararg c: CondForm, any: Boolean = false, adv: String? = null) =
        RulesLogic.summarize(if (any) Combinator.ANY else Combinator.ALL, c.toList(), adv)

    @Test fun summariesPhraseEachLeafWithUnitsSignsAndTheCombinator() {
        // abs>= wraps window and label in bars and drops the value's sign, so -3 shows as 3%; the
        // window comes before the label.
        assertEquals("|5m move| ≥ 3%", summary(CondForm("pct_move", "5m", "abs>=", "-3")))
        // day_change's -1.234 rounds to two decimals and takes the Unicode minus, rel_volume gets
        // the × unit, and ANY joins the leaves with "or".
        assertEquals("rel vol ≥ 2.5× or day change ≤ \u22121.23%",
            summary(CondForm("rel_volume", null, ">=", "2.5"), CondForm("day_change", null, "<=", "-1.234"), any = true))
        // A blank window is left out and a non-numeric value renders as +0%. halt has no operator
        // or value and prints a fixed phrase, and ALL joins with "and".
        assertEquals("move ≥ +0% and Halt or resumption",
            summary(CondForm("pct_move", "", ">=", "abc"), CondForm("halt", null, "", "")))
        // Signals missing from the label table print their key with underscores as spaces and no
        // unit. 2.999 rounds to 3 with no trailing zeros, and -2 keeps the ASCII hyphen here,
        // unlike day change.
        assertEquals("trade x > 3 and vol z ≥ -2", summary(CondForm("trade_x", null, ">", "2.999"), CondForm("vol_z", null, ">=", "-2")))
        assertEquals("Halt or resumption", summary(CondForm("halt", null, "", "")))
        assertEquals("No conditions", summary())
        // A non-null advanced JSON replaces the summary of the form conditions, even when a
        // CondForm is present.
        assertEquals("Advanced condition", summary(CondForm(), adv = "{}"))
    }

    @Test fun secondaryLineAndLabels() {
        // The symbol and sessions are uppercased, and sessions come out as PRE before POST
        // whatever order they are given in. 120 s is a whole number of minutes and reads as 2 min.
        assertEquals("AAPL · PRE + POST · 2 min cooldown", RulesLogic.secondaryLine("symbol", "aapl", listOf("post", "pre"), 120))
        // With RTH, pre and post all present, the line reads All sessions even with an unknown
        // extra. Watchlist scope ignores the symbol, and -1 reads as once per day.
        assertEquals("Watchlist · All sessions · once per day",
            RulesLogic.secondaryLine("watchlist", "X", listOf("RTH", "pre", "post", "extra"), -1))
        // A blank symbol falls back to the scope name, and 90 s is not a whole minute, so it stays
        // in seconds.
        assertEquals("Symbol · No sessions · 90s cooldown", RulesLogic.secondaryLine("symbol", " ", emptyList(), 90))
        // Duplicate sessions collapse to one, and 0 reads as no cooldown.
        assertEquals("Crypto · RTH · no cooldown", RulesLogic.secondaryLine("crypto", null, listOf("rth", "rth"), 0))
        // COOLDOWN_PRESETS holds exactly seven values in this order, the last one labelled Once
        // per day.
        assertEquals(
            listOf("No cooldown", "5 min cooldown", "10 min cooldown", "15 min cooldown", "30 min cooldown", "60 min cooldown", "Once per day"),
            RulesLogic.COOLDOWN_PRESETS.map(RulesLogic::cooldownLabel),
        )
        // -60 is not taken as the once-per-day value and prints in the seconds form.
        assertEquals("-60s cooldown", RulesLogic.cooldownLabel(-60))
        // An operator with no symbol of its own, such as ==, prints as it is.
        assertEquals(listOf("\u2265", "\u2264", "|x| \u2265", "=="), listOf(">=", "<=", "abs>=", "==").map(RulesLogic::opLabel))
        assertEquals("Move", RulesLogic.signalLabelFor("pct_move", catalog))
        // The catalog gives rel_volume a null label, yet the result is Rel volume, so a fallback
        // supplies the text.
        assertEquals("Rel volume", RulesLogic.signalLabelFor("rel_volume", catalog))
        assertEquals(listOf("pct_move", "rel_volume", "gap"), RulesLogic.signalKeys(catalog))
        // An empty signal list falls back to DEFAULT_SIGNAL_KEYS rather than offering nothing.
        assertEquals(RulesLogic.DEFAULT_SIGNAL_KEYS, RulesLogic.signalKeys(catalog.copy(signals = emptyList())))
    }

    @Test fun windowsAndOpsComeFromTheCatalogElseTheDefaults() {
        assertEquals(listOf("1m", "5m"), RulesLogic.windowsFor("pct_move", catalog))
        // A signal present in the catalog with an empty window list gets none, not the defaults.
        assertEquals(emptyList<String>(), RulesLogic.windowsFor("gap", catalog))
        // With no catalog, pct_move gets DEFAULT_WINDOWS while vol_z gets an empty list.
        assertEquals(RulesLogic.DEFAULT_WINDOWS, RulesLogic.windowsFor("pct_move", null))
        assertEquals(emptyList<String>(), RulesLogic.windowsFor("vol_z", null))
        assertEquals(listOf(">=", "<="), RulesLogic.opsFor("pct_move", catalog))
        // An empty ops list in the catalog falls back to DEFAULT_OPS, unlike an empty window list.
        assertEquals(RulesLogic.DEFAULT_OPS, RulesLogic.opsFor("rel_volume", catalog))
        assertEquals(RulesLogic.DEFAULT_OPS, RulesLogic.opsFor("vol_z", null))
    }

    @Test fun validateRuleWithAndWithoutACatalog() {
        // The form has a blank name, no sessions and a blank symbol under symbol scope. Its
        // conditions are a pct_move with a bad value and no window, a halt needing neither, and a
        // rel_volume with no window.
        val form = RuleForm(
            name = " ", scope = "symbol", symbol = "", sessions = emptySet(),
            conditions = listOf(CondForm("pct_move", null, ">=", "x"), CondForm("halt", null, "", ""), CondForm("rel_volume", null, ">=", "2")),
        )
        val common = listOf("Name is required", "Select at least one session", "Symbol is required",
            "Condition 1: value must be a number", "Condition 1: window is required")
        // Messages come in a fixed order: name, sessions, symbol, then each condition numbered
        // from 1. Within condition 1 the value error comes before the window error.
        assertEquals(common, RulesLogic.validateRule(form, null))
        // Only the catalog lists a window (1d) for rel_volume, so condition 3 needs a window only
        // when the catalog is given.
        assertEquals(common + "Condition 3: window is required", RulesLogic.validateRule(form, catalog))
        // The default RuleForm raises no session or symbol error, so its defaults already pass
        // those checks. Only the empty conditions are reported.
        assertEquals(listOf("At least one condition is required"),
            RulesLogic.validateRule(RuleForm(name = "n", conditions = emptyList()), null))
        // Even "[]" as advanced JSON counts as present and lifts the condition requirement.
        assertEquals(emptyList<String>(),
            RulesLogic.validateRule(RuleForm(name = "n", conditions = emptyList(), advancedConditionsJson = "[]"), catalog))
        // A default CondForm with a numeric value passes against the catalog, so its default
        // signal and window are accepted.
        assertEquals(emptyList<String>(), RulesLogic.validateRule(RuleForm(name = "n", conditions = listOf(CondForm(value = "1.5"))), catalog))
    }
}
