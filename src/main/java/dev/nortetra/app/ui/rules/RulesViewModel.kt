/*
 * Drives the rules screen. A collector mirrors the repository's rule stream into the row list in
 * state and into an id-to-entity map. refresh and setEnabled launch network calls in
 * viewModelScope. Toggles flip a row at once and revert only that row on failure, with any failure
 * showing as an error message in state.
 */
package dev.nortetra.app.ui.rules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import dev.nortetra.app.data.db.RuleEntity
import dev.nortetra.app.data.toDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RulesViewModel(private val graph: AppGraph) : ViewModel() {

    private val _state = MutableStateFlow(RulesState())
    val state: StateFlow<RulesState> = _state

    // Entities kept so the toggle can send the full rule and roll back on
    // failure.
    private var entitiesById: Map<Int, RuleEntity> = emptyMap()

    init {
        viewModelScope.launch {
            graph.rules.rules
                .collect { rules ->
                    entitiesById = rules.associateBy { it.id }
                    _state.update { it.copy(rows = rules.map { r -> r.toRow() }) }
                }
        }
        // The collector is launched first, so rows emitted by graph.rules.rules reach state
        // whether or not this network call succeeds.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(refreshing = true, error = null) }
            try {
                graph.rules.refresh()
            } catch (e: ApiException) {
                // An ApiException keeps its own message, while any other exception maps to a fixed
                // text.
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Server unreachable") }
            } finally {
                // Runs after success or either failure, so refreshing is cleared on every path.
                _state.update { it.copy(refreshing = false) }
            }
        }
    }

    /** Optimistic toggle: flip the row immediately, push the change, roll back
     *  (with an error) if the server rejects it. */
    fun setEnabled(id: Int, enabled: Boolean) {
        // Ids not yet collected, and toggles that match the current value, return without touching
        // state or the network.
        val entity = entitiesById[id] ?: return
        if (entity.enabled == enabled) return
        // Optimistic flip.
        _state.update { s -> s.copy(rows = s.rows.map { if (it.id == id) it.copy(enabled = enabled) else it }) }
        viewModelScope.launch {
            try {
                // The entity is read before the flip, so its enabled value is what a failure
                // restores; turning on a disabled rule and failing sets the row back to false.
                graph.rules.setEnabled(entity, enabled)
            } catch (e: ApiException) {
                revertEnabled(id, entity.enabled, e.message)
            } catch (e: Exception) {
                revertEnabled(id, entity.enabled, "Server unreachable")
            }
        }
    }

    /**
     * Only the matching row changes, so other rows keep their current values, including their own
     * pending flips.
     */
    private fun revertEnabled(id: Int, was: Boolean, error: String?) {
        _state.update { s ->
            s.copy(
                rows = s.rows.map { if (it.id == id) it.copy(enabled = was) else it },
                error = error,
            )
        }
    }
}

internal fun RuleEntity.toRow(): RuleRow {
    val form = toDto().toForm()
    // Blank pieces are dropped, so an empty session gives an empty list and "a,,b" gives [a, b].
    val sessions = session.split(",").filter { it.isNotBlank() }
    return RuleRow(
        id = id,
        name = name,
        severity = severity,
        enabled = enabled,
        builtin = builtin,
        summary = RulesLogic.summarize(form),
        secondary = RulesLogic.secondaryLine(scope, symbol, sessions, cooldownS),
    )
}
