/*
 * Movers screen state: active tab, window, loaded lists and keyed sparkline series; rows is
 * recomputed from movers and tab on each read.
 */
package dev.nortetra.app.ui.movers

import dev.nortetra.app.data.api.MoverRow
import dev.nortetra.app.data.api.Movers

data class MoversState(
    val tab: MoversTab = MoversTab.GAINERS,
    val window: String = "5m",
    val movers: Movers? = null,
    val sparks: Map<String, List<Double>> = emptyMap(),
    val loading: Boolean = false,
    val error: String? = null,
) {
    /** Rows for the active tab. */
    val rows: List<MoverRow> get() = rowsFor(movers, tab)
}
