package dev.nortetra.app.ui.symbol

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import dev.nortetra.app.data.api.LiveEvent
import dev.nortetra.app.data.db.RuleEntity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Live state for the Symbol screen: the price header, the timeframe, the bars
 * with their markers, the in-progress candle, the alerts on this ticker and the
 * rules that affect it.
 *
 * Data flow:
 *  - [loadSymbol] : fetches the symbol detail once on open for the meta + seed quote.
 *  - [loadBars]   : fetches the bars on open and again on timeframe switch.
 *  - Live ticks   : the market's shared quote flow, narrowed to this symbol, patches
 *    the header price and change.
 *  - [liveBucket] : the open, still-forming candle for the active timeframe. It is
 *    seeded from the loaded bars and updated from live bar updates (see [onLiveBar]).
 */
class SymbolViewModel(
    private val graph: AppGraph,
    private val symbol: String,
) : ViewModel() {

    private val _state = MutableStateFlow(SymbolState(symbol))
    val state: StateFlow<SymbolState> = _state.asStateFlow()

    /** Per-minute volumes of the open bucket, reset whenever the bars are reloaded. */
    private var minuteVolumes: Map<Long, Double> = emptyMap()
    /** Open candle of the current timeframe; mirrored into [SymbolState.liveBar]. */
    private var liveBucket: List<Double>? = null
    /** The bars load of the current timeframe; a timeframe switch cancels it. */
    private var barsJob: Job? = null

    // Raw rule list, kept separate so we can re-run the per-symbol
    // match whenever either the rules OR the watchlist membership changes.
    private val rawRules = MutableStateFlow<List<RuleEntity>>(emptyList())
    private val watchlistedFlow = MutableStateFlow(false)

    init {
        // Scope a client-level market subscription to this ticker.
        graph.socket.subscribeQuotes(listOf(symbol))
        graph.socket.subscribeBars(symbol)

        // One-shot fetches.
        viewModelScope.launch { loadSymbol() }
        barsJob = viewModelScope.launch { loadBars() }
        // Refresh the rules from the server; a failure is ignored.
        viewModelScope.launch { runCatching { graph.rules.refresh() } }

        // Live quotes for this ticker → header price and change.
        viewModelScope.launch {
            graph.market.quotes
                .filter { it.symbol == symbol }
                .collect { q ->
                    _state.update { it.copy(price = q.price, changePct = q.chgPct ?: it.changePct) }
                }
        }

        // Live closed-bars → fold into the current timeframe's in-progress bucket.
        viewModelScope.launch {
            graph.market.bars.filter { it.symbol == symbol }.collect { bar -> onLiveBar(bar) }
        }

        // Alerts for this ticker.
        viewModelScope.launch {
            graph.alerts.observeForSymbol(symbol).collect { list ->
                _state.update { it.copy(recentAlerts = list) }
            }
        }

        // Rules + watchlist membership → only the rules that affect this ticker.
        viewModelScope.launch { graph.rules.rules.collect { rawRules.value = it } }
        viewModelScope.launch {
            // Both inputs are StateFlows with initial values, so this emits at once with an empty
            // rule list.
            combine(rawRules, watchlistedFlow) { rules, watchlisted ->
                SymbolLogic.relatedRules(rules, symbol, watchlisted)
            }.collect { rules -> _state.update { it.copy(relatedRules = rules) } }
        }

        // IBKR link template from the prefs.
        viewModelScope.launch {
            graph.prefs.flow.collect { p -> _state.update { it.copy(ibkrTemplate = p.ibkrTemplate) } }
        }
    }

    private suspend fun loadSymbol() {
        try {
            val detail = graph.market.symbol(symbol)
            // Seeding the membership here lets the rule match account for watchlist rules once the
            // detail arrives.
            watchlistedFlow.value = detail.watchlisted
            _state.update {
                it.copy(
                    detail = detail,
                    price = detail.quote?.p ?: it.price,
                    changePct = detail.quote?.chgPct ?: it.changePct,
                    watchlisted = detail.watchlisted,
                    loading = false,
                    error = null,
                )
            }
        } catch (e: ApiException) {
            // Loading is cleared on failure too, so the screen leaves its loading state.
            _state.update { it.copy(loading = false, error = e.message) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = "Server unreachable") }
        }
    }

    private suspend fun loadBars() {
        try {
            val resp = graph.market.bars(symbol, _state.value.tf)
            // The minute volumes belonged to the previous open bucket or timeframe. They are
            // cleared before the last loaded bar becomes the new open candle.
            minuteVolumes = emptyMap()
            liveBucket = resp.bars.lastOrNull()
            _state.update {
                it.copy(bars = resp.bars, markers = resp.markers, liveBar = liveBucket, error = null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            _state.update { it.copy(error = e.message) }
        } catch (e: Exception) {
            _state.update { it.copy(error = "Server unreachable") }
        }
    }

    /** Fold a live 1-min bar into the current timeframe's open bucket. */
    private fun onLiveBar(ev: LiveEvent.BarUpdate) {
        val tf = _state.value.tf
        // Only the open candle is passed to the merge, never the full bar list. With no loaded
        // bars this is an empty list.
        val closed = listOfNotNull(liveBucket)
        val merged = SymbolLogic.mergeLiveBar(closed, minuteVolumes, ev.bar, tf)
        // Only the newest bucket is kept as the open candle.
        minuteVolumes = merged.minuteVolumes
        // When the merge starts a new bucket, the newest one becomes the open candle and older
        // ones are dropped.
        liveBucket = merged.bars.lastOrNull()
        _state.update { it.copy(liveBar = liveBucket) }
    }

    fun selectTf(tf: String) {
        // Picking the active timeframe again is a no-op, so it does not trigger a refetch.
        if (tf == _state.value.tf) return
        // The timeframe is written to state before the reload is launched, because loadBars reads
        // the timeframe from state when it runs.
        _state.update { it.copy(tf = tf) }
        barsJob?.cancel()
        barsJob = viewModelScope.launch { loadBars() }
    }

    fun toggleWatchlist() {
        // Membership is read at tap time, so the call made depends on the state before the
        // request.
        val was = _state.value.watchlisted
        viewModelScope.launch {
            try {
                val now = if (was) {
                    graph.watchlist.remove(symbol); false
                } else {
                    graph.watchlist.add(symbol); true
                }
                // Updating this flow makes the combine below recompute the related rules.
                watchlistedFlow.value = now
                _state.update { it.copy(watchlisted = now, error = null) }
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Server unreachable") }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // This clears the bar and quote subscriptions that init set for this ticker.
        graph.socket.subscribeBars(null)
        graph.socket.subscribeQuotes(emptyList())
    }
}
