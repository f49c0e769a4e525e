/*
 * A snapshot of one symbol's screen state where only symbol must be given; a fresh state starts
 * with loading true, no detail or price, empty lists, watchlisted false and no error.
 */
package dev.nortetra.app.ui.symbol

import dev.nortetra.app.data.api.Marker
import dev.nortetra.app.data.api.SymbolDetail
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.data.db.RuleEntity

data class SymbolState(
    val symbol: String,
    val loading: Boolean = true,
    val detail: SymbolDetail? = null,
    val price: Double? = null,
    val changePct: Double? = null,
    val tf: String = "5m",
    val bars: List<List<Double>> = emptyList(),
    val markers: List<Marker> = emptyList(),
    val liveBar: List<Double>? = null,
    val recentAlerts: List<AlertEntity> = emptyList(),
    val relatedRules: List<RuleEntity> = emptyList(),
    val watchlisted: Boolean = false,
    val ibkrTemplate: String = "",
    val error: String? = null,
)
