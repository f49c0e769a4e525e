/*
 * Renders a horizontally scrollable row of filter chips that mirrors an AlertsLogic.Filters value
 * and reports taps through callbacks instead of changing the filters itself. Every chip's selected
 * state comes from the caller's filters. The only local state is whether the rule menu is open.
 * Severity chips are built from a fixed list, followed by the today chip and the rule chip with
 * its dropdown.
 */
package dev.nortetra.app.ui.alerts

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space
import java.util.Locale

/**
 * Severity chips, a "today" chip and a rule dropdown. The rule chip and its menu share a Box so
 * the menu is anchored to the chip.
 */
@Composable
internal fun AlertsFilterRow(
  filters: AlertsLogic.Filters,
  rules: List<RuleOption>,
  onToggleSeverity: (String) -> Unit,
  onToggleToday: () -> Unit,
  onSelectRule: (Int?) -> Unit,
  modifier: Modifier = Modifier,
) {
  // This is local UI state only; remember keeps it across recompositions, while the chosen rule
  // itself lives in filters.
  var ruleMenuOpen by remember { mutableStateOf(false) }
  Row(
    modifier
      .fillMaxWidth()
      .horizontalScroll(rememberScrollState())
      .padding(horizontal = Space.L, vertical = Space.S),
    horizontalArrangement = Arrangement.spacedBy(Space.S),
    verticalAlignment = Alignment.Top,
  ) {
    // Each label capitalises the first letter with Locale.US, so "critical" shows as "Critical" on
    // any device locale, but onToggleSeverity still receives the raw lowercase string.
    for (severity in SEVERITIES) {
      FilterChip(
        selected = severity in filters.severities,
        onClick = { onToggleSeverity(severity) },
        label = { Text(severity.replaceFirstChar { it.titlecase(Locale.US) }, style = NortetraTheme.type.label) },
      )
    }
    FilterChip(
      selected = filters.today,
      onClick = onToggleToday,
      label = { Text("Today", style = NortetraTheme.type.label) },
    )
    Box {
      // The label shows the name of the rule whose id equals filters.ruleId and falls back to
      // "Rule" when none matches, while selected depends only on ruleId being non-null.
      FilterChip(
        selected = filters.ruleId != null,
        onClick = { ruleMenuOpen = true },
        label = { Text(rules.firstOrNull { it.id == filters.ruleId }?.name ?: "Rule", style = NortetraTheme.type.label) },
      )
      // Dismissing without a choice just closes the menu and leaves the rule filter unchanged.
      DropdownMenu(expanded = ruleMenuOpen, onDismissRequest = { ruleMenuOpen = false }) {
        // Selecting this item reports null, which clears the rule filter; every item closes the
        // menu after reporting its choice.
        DropdownMenuItem(
          text = { Text("All rules") },
          onClick = {
            onSelectRule(null)
            ruleMenuOpen = false
          },
        )
        rules.forEach { rule ->
          DropdownMenuItem(
            text = { Text(rule.name) },
            onClick = {
              onSelectRule(rule.id)
              ruleMenuOpen = false
            },
          )
        }
      }
    }
  }
}

/**
 * This order sets the chip order, and these strings must equal the values held in
 * filters.severities for a chip to show as selected.
 */
private val SEVERITIES = listOf("critical", "high", "normal", "info")
