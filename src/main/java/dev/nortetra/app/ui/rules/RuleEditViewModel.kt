package dev.nortetra.app.ui.rules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.toDto
import dev.nortetra.app.data.api.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads/saves/deletes/test-fires one rule. Validates client-side before saving.
 */
class RuleEditViewModel(private val graph: AppGraph, private val ruleId: String) : ViewModel() {

    /**
     * Single source of truth for the screen: every method below changes it only through update, so
     * each change copies the previous state.
     */
    private val _state = MutableStateFlow(RuleEditState())
    val state: StateFlow<RuleEditState> = _state

    /**
     * Loading starts as soon as the view model is built, so the first state the screen sees may
     * still be the default before loading is set.
     */
    init { load() }

    private fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // A failing catalog request is swallowed and leaves catalog null, which is then handed
            // to validation on save.
            val catalog = runCatching { graph.rules.catalog() }.getOrNull()
            // An id that is not an integer, for example "new", means a fresh empty rule; "12"
            // means rule 12 is looked up.
            val numericId = ruleId.toIntOrNull()
            val form = if (numericId == null) {
                RuleForm() // new rule
            } else {
                // Reads only the first value the rules flow emits and searches it by id,
                // converting the match through its DTO into a form.
                val existing = graph.rules.rules.first().firstOrNull { it.id == numericId }?.toDto()?.toForm()
                // If no rule with that id is found, the form still keeps the id so delete and
                // testFire stay possible.
                existing ?: RuleForm(id = numericId)
            }
            _state.update { it.copy(form = form, catalog = catalog, loading = false) }
        }
    }

    /** Update the form and clear validation errors and the last error. */
    fun update(transform: (RuleForm) -> RuleForm) {
        _state.update { it.copy(form = transform(it.form), errors = emptyList(), error = null) }
    }

    /** Validate then save. */
    fun save(onDone: () -> Unit) {
        val s = _state.value
        if (s.saving) return
        // Validation runs synchronously before any coroutine starts; any errors stop the save and
        // no saving flag is set.
        val errors = RulesLogic.validateRule(s.form, s.catalog)
        if (errors.isNotEmpty()) {
            _state.update { it.copy(errors = errors) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(saving = true, errors = emptyList(), error = null) }
            try {
                // Saves the form as it was when save was called, not any edits made while the
                // request runs.
                val saved = graph.rules.save(s.form.toRuleDto())
                // Keeps the current form but stamps it with the returned id, so a newly created
                // rule can then be deleted or test-fired.
                _state.update { it.copy(saving = false, form = it.form.copy(id = saved.id)) }
                onDone()
            } catch (e: ApiException) {
                _state.update { it.copy(saving = false, error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(saving = false, error = "Server unreachable") }
            }
        }
    }

    fun delete(onDone: () -> Unit) {
        // Delete needs an id; a rule without one returns without doing anything.
        val id = state.value.form.id ?: return
        if (state.value.deleting) return
        viewModelScope.launch {
            _state.update { it.copy(deleting = true, error = null) }
            try {
                graph.rules.delete(id)
                _state.update { it.copy(deleting = false) }
                onDone()
            } catch (e: ApiException) {
                // The error code "builtin" gets a fixed message; every other API error shows its
                // own message.
                val msg = if (e.code == "builtin") "Built-in rules can't be deleted" else e.message
                _state.update { it.copy(deleting = false, error = msg) }
            } catch (e: Exception) {
                _state.update { it.copy(deleting = false, error = "Server unreachable") }
            }
        }
    }

    fun testFire() {
        val id = state.value.form.id ?: return
        if (state.value.testing) return
        viewModelScope.launch {
            // Clears the previous result first so an old success message never stays next to a new
            // error.
            _state.update { it.copy(testing = true, error = null, testResult = null) }
            try {
                graph.rules.testFire(id)
                _state.update { it.copy(testing = false, testResult = RulesLogic.testFireMessage(null)) }
            } catch (e: ApiException) {
                _state.update { it.copy(testing = false, error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(testing = false, error = "Server unreachable") }
            }
        }
    }
}
