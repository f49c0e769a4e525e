/*
 * Shows the settings screen as a pull-to-refresh list of titled sections, all reading one state
 * snapshot from SettingsViewModel. Pulling down calls refresh, and the spinner stays while
 * latencyBusy is set.
 */
package dev.nortetra.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.SectionHeader
import dev.nortetra.app.ui.theme.Space

@Composable
fun SettingsScreen(
    model: SettingsViewModel = run {
        // The graph is read during composition and captured by the initializer, which runs only
        // when no SettingsViewModel is stored for this owner yet.
        val graph = appGraph()
        viewModel(factory = viewModelFactory { initializer { SettingsViewModel(graph) } })
    },
    modifier: Modifier = Modifier,
) {
    // Each new state emission recomposes the screen, and every section gets the same snapshot.
    val s by model.state.collectAsState()
    PullToRefreshBox(
        isRefreshing = s.latencyBusy,
        onRefresh = model::refresh,
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize()) {
            // Each call adds three items, so these nine sections make twenty-seven list items.
            section("Server") { ServerSection(s, model) }
            section("Notifications") { NotificationsSection(s, model) }
            section("Critical alerts") { CriticalAlertsSection(s, model) }
            section("Quiet hours") { QuietHoursSection(s, model) }
            section("Battery") { BatterySection() }
            section("Feed health") { FeedHealthSection(s) }
            section("Latency (24 h)") { LatencySection(s) }
            section("Appearance") { AppearanceSection(s, model) }
            section("About") { AboutSection(s, model) }
        }
    }
}

// Adds a header, the content and a trailing spacer as separate list items.
private fun LazyListScope.section(title: String, content: @Composable () -> Unit) {
    item { SectionHeader(title) }
    // All of a section's content is one item, so it is composed or dropped as a unit while
    // scrolling.
    item { content() }
    item { Spacer(Modifier.height(Space.S)) }
}
