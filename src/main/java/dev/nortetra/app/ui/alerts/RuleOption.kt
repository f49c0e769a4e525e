/*
 * Holds the id and name of one rule offered as a filter option.
 */
package dev.nortetra.app.ui.alerts

data class RuleOption(val id: Int, val name: String)
