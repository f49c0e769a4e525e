/*
 * Shows the alerts list from AlertsViewModel state: an optional error banner, a filter row, then a
 * pull-to-refresh area holding either an empty message or a lazy list of titled sections. Filter,
 * refresh and acknowledge gestures go to the view model's methods. The screen redraws from
 * whatever state those calls produce. Tapping an alert passes its symbol to the caller's
 * onOpenSymbol.
 */
package dev.nortetra.app.ui.alerts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.nortetra.app.ui.graphViewModel
import dev.nortetra.app.ui.components.EmptyState
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.components.SectionHeader
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space
import java.time.ZoneId

@Composable
fun AlertsScreen(
    onOpenSymbol: (String) -> Unit,
    vm: AlertsViewModel = graphViewModel { AlertsViewModel(it) },
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the view model's state, and each new value recomposes the whole
    // screen.
    val state by vm.state.collectAsState()
    // remember reads the zone once per composition lifetime, so a system zone change while the
    // screen is shown is not picked up.
    val zone = remember { ZoneId.systemDefault() }
    Column(modifier = modifier.fillMaxSize()) {
        state.error?.let { InlineBanner(it, "down") }

        AlertsFilterRow(
            filters = state.filters,
            rules = state.rules,
            onToggleSeverity = vm::toggleSeverity,
            onToggleToday = vm::toggleToday,
            onSelectRule = vm::setRule,
        )

        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::sync,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Any empty sections list shows this message, including one left empty by the active
            // filters.
            if (state.sections.isEmpty()) {
                EmptyState(text = "No alerts yet today")
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // LazyColumn keys must be unique across all items. The "header:" prefix keeps
                    // header keys apart from alert ids, so section titles and alert ids must each
                    // be unique.
                    state.sections.forEach { section ->
                        item(key = "header:${section.title}") {
                            SectionHeader(text = section.title)
                        }
                        items(section.items, key = { it.id }) { alert ->
                            Column {
                                // nowMillis is read when the row composes, so any time shown from
                                // it only changes when that row recomposes.
                                AlertSwipeRow(
                                    alert = alert,
                                    nowMillis = System.currentTimeMillis(),
                                    zone = zone,
                                    onAck = { vm.ack(alert.id) },
                                    onClick = { onOpenSymbol(alert.symbol) },
                                )
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = Space.dividerInset),
                                    thickness = Space.dividerThickness,
                                    color = NortetraTheme.colors.outline,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
