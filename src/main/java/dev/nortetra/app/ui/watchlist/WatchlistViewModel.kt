/*
 * Keeps the watchlist screen state in a StateFlow that mirrors the repository's items. Each new
 * item list re-points live quotes at its symbols and rebuilds spark data for them. refresh, remove
 * and reorder each launch their repository call in viewModelScope. Only refresh writes failures
 * into state; remove and reorder drop them.
 */
package dev.nortetra.app.ui.watchlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import dev.nortetra.app.data.db.WatchlistEntity
import dev.nortetra.app.ui.movers.SparkCache

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WatchlistViewModel(private val graph: AppGraph) : ViewModel() {

    private val _state = MutableStateFlow(WatchlistState())
    val state: StateFlow<WatchlistState> = _state
    private val sparkCache = SparkCache(System::currentTimeMillis, { graph.market.sparks(it) })

    init {
        viewModelScope.launch {
            // Emissions are handled one at a time, so the spark fetch for one list finishes before
            // the next list is processed.
            graph.watchlist.items.collect { items ->
                _state.update { it.copy(items = items) }
                // (Re)subscribe the live socket to the current set of watchlist symbols.
                graph.socket.subscribeQuotes(items.map { it.symbol })
                refreshSparks(items)
            }
        }
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clears any earlier error before a retry, and the finally block resets loading even
            // when the call fails.
            _state.update { it.copy(loading = true, error = null) }
            try {
                graph.watchlist.refresh()
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                // Any exception other than ApiException gets this fixed message.
                _state.update { it.copy(error = "Server unreachable") }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun remove(symbol: String) {
        viewModelScope.launch {
            // Failures are discarded, leaving state unchanged.
            runCatching { graph.watchlist.remove(symbol) }
        }
    }

    fun reorder(symbols: List<String>) {
        viewModelScope.launch {
            runCatching { graph.watchlist.reorder(symbols) }
        }
    }

    private suspend fun refreshSparks(items: List<WatchlistEntity>) {
        val symbols = items.map { it.symbol }
        // A failed fetch leaves the cached points (or none) and keeps the items collector alive.
        runCatching { sparkCache.ensure(symbols) }
        val prices = items.associate { it.symbol to it.price }
        // The map is keyed by the current symbols only, so a removed symbol's spark leaves the
        // state.
        _state.update { st ->
            st.copy(sparks = symbols.associateWith { sparkCache.get(it, prices[it]) })
        }
    }

    override fun onCleared() {
        // Passes an empty symbol list when the view model is cleared.
        graph.socket.subscribeQuotes(emptyList())
    }
}
