package dev.nortetra.app.ui.rules

/** A flattened view of one rule for display: [summary] is the main line, [secondary] the extra line. */
data class RuleRow(
    val id: Int,
    val name: String,
    val severity: String,
    val enabled: Boolean,
    val builtin: String?,
    val summary: String,
    val secondary: String,
)
