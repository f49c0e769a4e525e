package dev.nortetra.app.ui.watchlist

import dev.nortetra.app.data.db.WatchlistEntity

/** UI state for the watchlist; rows come from Room, sparks are keyed by symbol. */
data class WatchlistState(
    val items: List<WatchlistEntity> = emptyList(),
    val sparks: Map<String, List<Double>> = emptyMap(),
    val loading: Boolean = false,
    val error: String? = null,
)
