/*
 * Holds the editable state of one rule, with defaults for a new form and two flags derived from
 * the nullable advanced and builtin fields.
 */
package dev.nortetra.app.ui.rules

data class RuleForm(
    val id: Int? = null,
    val name: String = "",
    val scope: String = "universe",
    val symbol: String? = null,
    val combinator: Combinator = Combinator.ALL,
    val conditions: List<CondForm> = listOf(CondForm()),
    val sessions: Set<String> = setOf("rth"),
    val cooldownS: Int = 900,
    val severity: String = "normal",
    val toneChannel: String = "normal",
    val enabled: Boolean = true,
    val builtin: String? = null,
    // Raw advanced conditions; null when the rule uses the simple form.
    val advancedConditionsJson: String? = null,
) {
    /**
     * Any non-null advanced value marks the rule advanced, regardless of what the simple condition
     * fields hold.
     */
    val isAdvanced get() = advancedConditionsJson != null
    val isBuiltin get() = builtin != null
}
