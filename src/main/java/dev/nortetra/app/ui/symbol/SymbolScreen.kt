/*
 * Renders the detail page for one ticker as a single scrolling list driven by a SymbolViewModel's
 * state flow. SymbolScreen collects that state and lays out the header, the chart with its
 * timeframe picker, the broker shortcut, stats, alerts and rules as keyed lazy items. The
 * watchlist star and the timeframe buttons call back into the view model, and tapping a rule
 * leaves through the onEditRule callback. The private and internal composables below take plain
 * values and format them with the SymbolLogic, Format and component helpers.
 */
package dev.nortetra.app.ui.symbol

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.runtime.collectAsState
import dev.nortetra.app.data.api.SymbolDetail
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.data.db.RuleEntity
import dev.nortetra.app.ibkr.OpenInIbkr
import dev.nortetra.app.ui.Format
import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.ChangeText
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.components.PriceText
import dev.nortetra.app.ui.components.SectionHeader
import dev.nortetra.app.ui.components.SeverityDot
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space
import java.time.ZoneId

/**
 * Each string is both the button label and the value passed to selectTf and compared with
 * state.tf. List order sets the button order and which buttons get the rounded end shapes.
 */
private val TIMEFRAMES = listOf("1m", "5m", "15m", "1D")

/**
 * Symbol detail: header with price and a watchlist toggle, the chart (with markers) and its timeframe
 * picker, "Open in IBKR", stats, and lists of related alerts and rules. Tapping a rule calls [onEditRule].
 */
@Composable
fun SymbolScreen(
    symbol: String,
    onEditRule: (Int) -> Unit,
    vm: SymbolViewModel = run {
        // The graph is resolved before the factory is built, so the initializer lambda only
        // captures a ready value.
        val graph = appGraph()
        // Keying by symbol gives each ticker its own SymbolViewModel within the same owner.
        // Without the key, moving from one symbol to another under that owner would return the
        // first instance and show its data.
        viewModel(key = symbol, factory = viewModelFactory { initializer { SymbolViewModel(graph, symbol) } })
    },
    modifier: Modifier = Modifier,
) {
    // The by delegate re-reads the latest emitted state, so every state.x below reflects the
    // current snapshot, and each new emission recomposes the screen.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val colors = NortetraTheme.colors

    Column(modifier = modifier.fillMaxSize()) {
    // The banner is only shown while an error is set. It sits above the list, not in it: an item
    // added before the first visible one would stay scrolled out of view.
    state.error?.let { err -> InlineBanner(text = err, tone = "down") }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item(key = "header") {
            SymbolHeader(
                symbol = symbol,
                detail = state.detail,
                price = state.price,
                changePct = state.changePct,
                watchlisted = state.watchlisted,
                onToggleWatchlist = vm::toggleWatchlist,
            )
        }

        item(key = "chart") {
            Column(Modifier.fillMaxWidth().padding(horizontal = Space.L)) {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // The index lets itemShape round only the outer corners. For example, i = 0
                    // with count 4 gets the left-rounded shape and i = 3 gets the right-rounded
                    // one.
                    TIMEFRAMES.forEachIndexed { i, tf ->
                        SegmentedButton(
                            selected = state.tf == tf,
                            onClick = { vm.selectTf(tf) },
                            shape = SegmentedButtonDefaults.itemShape(index = i, count = TIMEFRAMES.size),
                        ) { Text(tf, style = NortetraTheme.type.label) }
                    }
                }
                Spacer(Modifier.height(Space.S))
                PriceChart(
                    bars = state.bars,
                    markers = state.markers,
                    liveBar = state.liveBar,
                    tf = state.tf,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        item(key = "actions") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Space.L, vertical = Space.S),
                horizontalArrangement = Arrangement.spacedBy(Space.M),
                verticalAlignment = Alignment.Top,
            ) {
                // conid is read when the button is tapped, not when it is composed. Before the
                // detail has loaded, the call receives null for it.
                Button(onClick = { OpenInIbkr.open(context, symbol, state.detail?.conid, state.ibkrTemplate) }) {
                    Text("Open in IBKR")
                }
            }
        }

        item(key = "stats-header") { SectionHeader("STATS") }
        // The header above is always shown, but the grid item exists only once detail is non-null.
        // Until then the section is a bare header.
        state.detail?.let { d -> item(key = "stats") { StatsGrid(SymbolLogic.statsRows(d)) } }

        item(key = "alerts-header") { SectionHeader("RELATED ALERTS") }
        // When the list is empty, the items call below adds nothing, so exactly one of the
        // placeholder or the alert rows appears.
        if (state.recentAlerts.isEmpty()) {
            item(key = "alerts-empty") {
                Text(
                    "No alerts for $symbol yet",
                    color = colors.textSecondary,
                    style = NortetraTheme.type.body,
                    modifier = Modifier.padding(horizontal = Space.L, vertical = Space.S),
                )
            }
        }
        // Each row is keyed by the alert's id, so rows keep their identity and position when
        // alerts are added or removed around them.
        items(state.recentAlerts, key = { it.id }) { alert -> AlertRow(alert = alert) }

        item(key = "rules-header") { SectionHeader("RELATED RULES") }
        if (state.relatedRules.isEmpty()) {
            item(key = "rules-empty") {
                Text(
                    "No rules for $symbol",
                    color = colors.textSecondary,
                    style = NortetraTheme.type.body,
                    modifier = Modifier.padding(horizontal = Space.L, vertical = Space.S),
                )
            }
        }
        // The click lambda captures this rule's id. Navigation to the editor is left to the caller
        // through onEditRule.
        items(state.relatedRules, key = { it.id }) { rule -> RuleRow(rule = rule, onClick = { onEditRule(rule.id) }) }
    }
    }
}

@Composable
private fun SymbolHeader(
    symbol: String,
    detail: SymbolDetail?,
    price: Double?,
    changePct: Double?,
    watchlisted: Boolean,
    onToggleWatchlist: () -> Unit,
) {
    val colors = NortetraTheme.colors
    val type = NortetraTheme.type
    Column(Modifier.fillMaxWidth().padding(Space.L)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text(symbol, style = type.title, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.textPrimary)
                // While detail is null, this renders an empty string, which still takes up a text
                // line under the symbol.
                Text(detail?.n.orEmpty(), style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.textSecondary)
            }
            IconButton(onClick = onToggleWatchlist) {
                Icon(
                    imageVector = if (watchlisted) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (watchlisted) "Remove from watchlist" else "Add to watchlist",
                    tint = if (watchlisted) colors.accent else colors.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(Space.Xs))
        Row(verticalAlignment = Alignment.Bottom) {
            PriceText(price, style = type.display, color = colors.textPrimary)
            Spacer(Modifier.width(Space.M))
            ChangeText(changePct, style = type.num)
        }
        // The note and the halt text below appear only when their SymbolLogic helper returns a
        // non-null string. A null detail passes null into both helpers.
        SymbolLogic.priceSourceNote(detail?.quote)?.let {
            Text(it, style = type.numSmall, color = colors.textTertiary)
        }
        SymbolLogic.haltBannerText(detail?.halt)?.let {
            Text(it, style = type.label, color = colors.sevCritical, modifier = Modifier.padding(top = Space.Xs))
        }
    }
}

@Composable
private fun StatsGrid(rows: List<Pair<String, String>>) {
    val colors = NortetraTheme.colors
    val type = NortetraTheme.type
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.L, vertical = Space.S)) {
        // Two stats per row. For example, five stats become chunks of sizes 2, 2 and 1.
        rows.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth().padding(vertical = Space.Xs), horizontalArrangement = Arrangement.spacedBy(Space.L), verticalAlignment = Alignment.Top) {
                pair.forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(label, style = type.secondary, color = colors.textSecondary)
                        Text(value, style = type.num, color = colors.textPrimary)
                    }
                }
                // For an odd count, the last chunk holds one stat. The weighted Spacer fills the
                // empty second column, so that stat keeps half the width instead of stretching
                // across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
internal fun AlertRow(alert: AlertEntity) {
    val colors = NortetraTheme.colors
    val type = NortetraTheme.type
    Row(Modifier.fillMaxWidth().padding(horizontal = Space.L, vertical = Space.S), horizontalArrangement = Arrangement.spacedBy(Space.M), verticalAlignment = Alignment.Top) {
        // The top padding moves the dot down from the row's top edge toward the title line beside
        // it.
        SeverityDot(alert.severity, modifier = Modifier.padding(top = Space.Xs))
        Column(Modifier.weight(1f)) {
            Text(alert.title, style = type.body, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.textPrimary)
            // The time is formatted against the wall clock and system zone read during
            // composition. It only changes when this row recomposes, not on its own as time
            // passes.
            Text(
                "${alert.rule} · ${Format.time(alert.triggeredAt, System.currentTimeMillis(), ZoneId.systemDefault())}",
                style = type.secondary,
                color = colors.textSecondary,
            )
        }
    }
}

@Composable
internal fun RuleRow(rule: RuleEntity, onClick: () -> Unit) {
    val colors = NortetraTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = Space.L, vertical = Space.S),
        horizontalArrangement = Arrangement.spacedBy(Space.M),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SeverityDot(rule.severity)
        Text(rule.name, modifier = Modifier.weight(1f), style = NortetraTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis, color = colors.textPrimary)
        // Only the enabled flag is shown here. The row shows the same status text and styling for
        // both values.
        Text(if (rule.enabled) "Enabled" else "Disabled", style = NortetraTheme.type.secondary, color = colors.textSecondary)
    }
}
