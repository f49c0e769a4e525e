package dev.nortetra.app.ui.rules

/**
 * UI state of the Rules screen.
 */
data class RulesState(
    val rows: List<RuleRow> = emptyList(),
    val refreshing: Boolean = false,
    val error: String? = null,
)
