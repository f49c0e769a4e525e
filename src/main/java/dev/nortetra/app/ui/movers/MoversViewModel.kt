/*
 * Holds the movers screen state in a StateFlow and fills it from both a one-off load and a live
 * socket feed. A load for a window marks loading, fetches that window's list, refreshes sparklines
 * and then subscribes the socket to the window. Each live list also replaces the movers and
 * refreshes sparklines. Sparklines come from SparkCache, which is filled in one batch before each
 * lookup. Clearing the model unsubscribes the socket by passing null.
 */
package dev.nortetra.app.ui.movers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MoversViewModel(private val graph: AppGraph) : ViewModel() {
    private val _state = MutableStateFlow(MoversState())
    val state: StateFlow<MoversState> = _state

    private val sparkCache = SparkCache(
        nowMs = { System.currentTimeMillis() },
        fetch = { symbols -> graph.market.sparks(symbols) },
    )

    /** The load of the selected window; a newer selection cancels it. */
    private var loadJob: Job? = null

    init {
        // The first load subscribes the socket, so live updates follow the initial window.
        loadJob = viewModelScope.launch { load(_state.value.window, resubscribe = true) }
        viewModelScope.launch {
            graph.market.moversLive.collect { list ->
                _state.update { it.copy(movers = list, loading = false, error = null) }
                refreshSparks()
            }
        }
    }

    fun selectTab(tab: MoversTab) {
        if (tab == _state.value.tab) return
        _state.update { it.copy(tab = tab) }
        viewModelScope.launch { refreshSparks() }
    }

    fun selectWindow(window: String) {
        if (window == _state.value.window) return
        // Cancelling stops an older, slower load from later writing its list over the newer
        // window's list or subscribing its own window.
        loadJob?.cancel()
        loadJob = viewModelScope.launch { load(window, resubscribe = true) }
    }

    fun refresh() {
        // The existing socket subscription is kept, since the window has not changed.
        viewModelScope.launch { load(_state.value.window, resubscribe = false) }
    }

    private suspend fun load(window: String, resubscribe: Boolean) {
        _state.update { it.copy(window = window, loading = true, error = null) }
        try {
            val list = graph.market.movers(window)
            _state.update { it.copy(loading = false, movers = list) }
            refreshSparks()
        } catch (e: CancellationException) {
            // Rethrowing stops a cancelled load here, so it neither reports "Server unreachable"
            // nor reaches the subscribe call below.
            throw e
        } catch (e: ApiException) {
            _state.update { it.copy(loading = false, error = e.message) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = "Server unreachable") }
        }
        // This still runs after a handled load error, so live updates can recover the list.
        if (resubscribe) graph.socket.subscribeMovers(window)
    }

    private suspend fun refreshSparks() {
        val rows = _state.value.rows
        val symbols = rows.map { it.s }
        // Fetch missing sparks first so each get below can be served. A failed fetch leaves the
        // cached points (or none) rather than ending the caller's coroutine.
        runCatching { sparkCache.ensure(symbols) }
        val quotes = rows.associate { it.s to it.p }
        _state.update { st ->
            st.copy(sparks = symbols.associateWith { sparkCache.get(it, quotes[it]) })
        }
    }

    override fun onCleared() {
        graph.socket.subscribeMovers(null)
    }
}
