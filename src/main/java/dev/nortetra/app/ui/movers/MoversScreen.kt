/*
 * Renders the movers list by collecting the view model's state and turning it into a tab row, a
 * time-window selector, an optional error banner and a refreshable list. Tab clicks, window clicks
 * and pull-to-refresh each call the view model (selectTab, selectWindow, refresh), and the screen
 * redraws only from the state it emits, so it keeps no selection of its own. Row taps are passed
 * out through onOpenSymbol with the row's symbol.
 */
package dev.nortetra.app.ui.movers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.EmptyState
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.components.SymbolRow
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/** Movers list with tab and time-window selectors and pull to refresh. */
@Composable
fun MoversScreen(
    onOpenSymbol: (String) -> Unit,
    vm: MoversViewModel = appGraph().let { graph ->
        viewModel(factory = viewModelFactory { initializer { MoversViewModel(graph) } })
    },
    modifier: Modifier = Modifier,
) {
    // Each new state value recomposes the screen; tab, window, error, loading, rows and sparks are
    // all read from this one snapshot.
    val state by vm.state.collectAsState()

    Column(modifier = modifier.fillMaxSize()) {
        // The selected index is the tab's position in declaration order, so reordering the
        // MoversTab entries moves the indicator along with the tabs.
        PrimaryTabRow(selectedTabIndex = MoversTab.entries.indexOf(state.tab)) {
            MoversTab.entries.forEach { tab ->
                Tab(
                    selected = state.tab == tab,
                    onClick = { vm.selectTab(tab) },
                    text = { Text(tab.label, style = NortetraTheme.type.label) },
                    selectedContentColor = NortetraTheme.colors.accent,
                    unselectedContentColor = NortetraTheme.colors.textSecondary,
                )
            }
        }

        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = Space.L, vertical = Space.S),
        ) {
            // Passing index and count lets the first and last buttons get rounded outer corners. A
            // button is selected only when its value equals state.window, so a window value not in
            // MOVERS_WINDOWS leaves none highlighted.
            MOVERS_WINDOWS.forEachIndexed { index, window ->
                SegmentedButton(
                    selected = state.window == window.value,
                    onClick = { vm.selectWindow(window.value) },
                    shape = SegmentedButtonDefaults.itemShape(index, MOVERS_WINDOWS.size),
                ) { Text(window.label, style = NortetraTheme.type.label) }
            }
        }

        // The banner shows whenever error is set, even while rows are still listed below it, so
        // older rows and an error can appear together.
        state.error?.let { InlineBanner(it, tone = "down", modifier = Modifier.fillMaxWidth()) }

        // The spinner follows state.loading rather than a local flag, so it stays until the view
        // model clears loading.
        PullToRefreshBox(
            isRefreshing = state.loading,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            if (state.rows.isEmpty()) {
                // While a load runs with no rows, only the refresh indicator shows; the empty
                // message appears once loading is false.
                if (!state.loading) EmptyState("No movers right now", Modifier.fillMaxSize())
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by symbol keeps each item's state tied to its symbol when the list
                    // reorders, and Compose throws if two rows share a symbol. Sparks are looked
                    // up by symbol and may be null when none is loaded.
                    items(state.rows, key = { it.s }) { row ->
                        SymbolRow(
                            symbol = row.s,
                            name = row.n,
                            price = row.p,
                            changePct = row.c,
                            metric = metricFor(row, state.tab),
                            spark = state.sparks[row.s],
                            onClick = { onOpenSymbol(row.s) },
                        )
                        // A divider follows every row, including the last one.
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
