package dev.nortetra.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds symbol-search state and runs searches through the market repository.
 * Queries are debounced through [SearchLogic.debouncedQueries] so we don't fire
 * one request per keystroke.
 */
class SearchViewModel(private val graph: AppGraph) : ViewModel() {

    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state

    private val rawQuery = MutableStateFlow("")

    init {
        viewModelScope.launch {
            // collectLatest cancels a search still running when a newer query arrives, so a slow
            // older response cannot overwrite newer results.
            SearchLogic.debouncedQueries(rawQuery).collectLatest { query ->
                runSearch(query)
            }
        }
    }

    /** Call on every keystroke. Mirrors the raw text into state immediately. */
    fun onQueryChange(raw: String) {
        // State keeps the raw text so the field shows exactly what was typed; only the search sees
        // the normalised form.
        _state.update { it.copy(query = raw) }
        rawQuery.value = raw
    }

    private suspend fun runSearch(query: String) {
        // Whitespace-only input arrives here as "" after trimming, so it clears results without a
        // request.
        if (query.isBlank()) {
            _state.update { it.copy(status = SearchStatus.IDLE, results = emptyList(), error = null) }
            return
        }
        // Previous results stay visible while loading.
        _state.update { it.copy(status = SearchStatus.LOADING, error = null) }

        try {
            val hits = graph.market.search(query)
            _state.update {
                it.copy(
                    status = if (hits.isEmpty()) SearchStatus.EMPTY else SearchStatus.LOADED,
                    results = hits,
                )
            }
        } catch (e: CancellationException) {
            // A newer query cancelled this search: not a failure, and the results stay.
            throw e
        } catch (e: ApiException) {
            _state.update { it.copy(status = SearchStatus.ERROR, results = emptyList(), error = e.message) }
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    status = SearchStatus.ERROR,
                    results = emptyList(),
                    error = "Server unreachable",
                )
            }
        }
    }
}
