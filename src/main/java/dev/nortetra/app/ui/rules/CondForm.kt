/*
 * Holds one condition's fields as strings; value starts empty and window is nullable.
 */
package dev.nortetra.app.ui.rules

data class CondForm(
    val signal: String = "pct_move",
    val window: String? = "5m",
    val op: String = ">=",
    val value: String = "",
)
