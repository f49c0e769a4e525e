package dev.nortetra.app.ui.rules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.nortetra.app.ui.components.EmptyState
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.components.SeverityDot
import dev.nortetra.app.ui.graphViewModel
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Rules tab. A `LazyColumn` of rules: each row shows a severity dot, the rule name, a short
 * summary and a secondary line. Tapping a row opens the editor; the enabled switch toggles in
 * place; a leading "New rule" row opens a fresh rule. Pull-to-refresh reloads. An empty rules
 * list renders "No rules yet"; a load failure shows an inline error banner.
 */
@Composable
fun RulesScreen(
    onEdit: (ruleId: Int) -> Unit,
    onCreate: () -> Unit,
    vm: RulesViewModel = graphViewModel { RulesViewModel(it) },
    modifier: Modifier = Modifier,
) {
    val state by vm.state.collectAsState()

    Column(modifier.fillMaxSize()) {
        // A load failure surfaces here; the list below stays usable.
        state.error?.let { msg ->
            InlineBanner(text = msg, tone = "down", modifier = Modifier.fillMaxWidth())
        }

        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // An empty list shows the empty state only once no refresh is running; while
            // refreshing, the list branch renders instead, holding just the "New rule" row.
            if (state.rows.isEmpty() && !state.refreshing) {
                EmptyState(
                    text = "No rules yet",
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // A String key cannot collide with the Int rule ids used as keys below.
                    item(key = "new_rule") {
                        NewRuleRow(onClick = onCreate)
                        RuleDivider()
                    }
                    // Keying by id keeps each row's composition and scroll position tied to its
                    // rule when rows are inserted, removed or reordered. Ids must be unique, since
                    // LazyColumn throws on a repeated key.
                    items(state.rows, key = { it.id }) { row ->
                        RuleRowItem(
                            row = row,
                            onClick = { onEdit(row.id) },
                            onToggle = { vm.setEnabled(row.id, it) },
                        )
                        // Every rule row gets a divider, including the last.
                        RuleDivider()
                    }
                }
            }
        }
    }
}

/** Thin divider inset from the start edge. */
@Composable
private fun RuleDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = Space.dividerInset),
        thickness = Space.dividerThickness,
        color = NortetraTheme.colors.outline,
    )
}

/** Leading row that opens a fresh rule editor. Accent-tinted. */
@Composable
private fun NewRuleRow(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Space.rowHeightOneLine)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.L),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the adjacent "New rule" text already labels the row.
        Icon(Icons.Filled.Add, contentDescription = null, tint = NortetraTheme.colors.accent)
        Spacer(Modifier.width(Space.S))
        Text("New rule", style = NortetraTheme.type.body, color = NortetraTheme.colors.accent)
    }
}

/**
 * One rule row: severity dot · name + summary + secondary line, and a trailing enabled [Switch].
 * Tapping the row opens the editor.
 */
@Composable
private fun RuleRowItem(row: RuleRow, onClick: () -> Unit, onToggle: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Space.rowHeightTwoLine)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.L, vertical = Space.rowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeverityDot(row.severity)
        Spacer(Modifier.width(Space.M))
        // The weight gives the text column all width left after the dot and switch, so long text
        // ellipsises instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            // Each line is kept to a single line, ellipsised when too long.
            Text(
                row.name,
                style = NortetraTheme.type.symbol,
                color = NortetraTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                row.summary,
                style = NortetraTheme.type.secondary,
                color = NortetraTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                row.secondary,
                style = NortetraTheme.type.numSmall,
                color = NortetraTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(Space.S))
        // The switch is controlled: it shows row.enabled and only flips once the view model
        // publishes updated rows. Its own toggle handling takes the tap, so toggling does not also
        // open the editor.
        Switch(
            checked = row.enabled,
            onCheckedChange = onToggle,
        )
    }
}
