/*
 * Turns repository alerts, the rule list, the user's filters, a refresh flag and an error message
 * into one screen state, with alerts grouped into day sections. A filter change restarts the
 * repository query through flatMapLatest, which drops the previous observation. A sync runs once
 * at construction and again on demand. The action methods only write to the repository or the
 * filter flow, and the state flow picks up the results.
 */
package dev.nortetra.app.ui.alerts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import java.time.ZoneId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AlertsViewModel(private val graph: AppGraph) : ViewModel() {
    private val zone = ZoneId.systemDefault()
    private val filters = MutableStateFlow(AlertsLogic.Filters())
    private val refreshing = MutableStateFlow(false)
    /**
     * Null means no error; it is cleared only after a successful sync.
     */
    private val error = MutableStateFlow<String?>(null)

    // Re-queries the repository whenever the filters change.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val alerts = filters.flatMapLatest { f ->
        val q = AlertsLogic.queryParams(f, System.currentTimeMillis(), zone)
        // The clock is read only when filters emit, so sinceTs stays fixed until a filter changes.
        graph.alerts.observe(q.severities, q.ruleId, q.sinceTs)
    }

    val state: StateFlow<AlertsState> = combine(
        alerts, graph.rules.rules, filters, refreshing, error,
    ) { alertList, rules, f, isRefreshing, err ->
        AlertsState(
            sections = AlertsLogic.sectionsByDay(alertList, { it.triggeredAt }, System.currentTimeMillis(), zone)
                .map { (label, items) -> AlertSection(label, items) },
            filters = f,
            rules = rules.map { RuleOption(it.id, it.name) },
            refreshing = isRefreshing,
            error = err,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AlertsState())

    init { sync() }

    fun sync() {
        viewModelScope.launch {
            refreshing.value = true
            try { graph.alerts.sync(); error.value = null }
            catch (e: ApiException) { error.value = e.message }
            catch (e: Exception) { error.value = "Can't reach server" }
            finally { refreshing.value = false }
        }
    }

    fun ack(id: String) { viewModelScope.launch { graph.alerts.ack(id) } }

    fun toggleSeverity(severity: String) {
        val f = filters.value
        // A new Filters value makes flatMapLatest re-query the repository.
        filters.value = f.copy(severities = AlertsLogic.toggleSeverity(f.severities, severity))
    }

    fun toggleToday() { filters.value = filters.value.copy(today = !filters.value.today) }

    fun setRule(ruleId: Int?) { filters.value = filters.value.copy(ruleId = ruleId) }
}
