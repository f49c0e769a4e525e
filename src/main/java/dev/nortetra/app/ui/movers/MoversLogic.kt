package dev.nortetra.app.ui.movers

import dev.nortetra.app.data.api.MoverRow
import dev.nortetra.app.data.api.Movers
import dev.nortetra.app.ui.Format

/** Selectable rolling windows. */
val MOVERS_WINDOWS: List<MoversWindow> = listOf(
    MoversWindow(value = "1m", label = "1m"),
    MoversWindow(value = "5m", label = "5m"),
    MoversWindow(value = "15m", label = "15m"),
    MoversWindow(value = "day", label = "Day"),
)

/** Rows for the active tab; empty when nothing is loaded. */
fun rowsFor(movers: Movers?, tab: MoversTab): List<MoverRow> = when (tab) {
    // A null movers or a null list both fall through to orEmpty, so callers never get null.
    MoversTab.GAINERS -> movers?.gainers
    MoversTab.LOSERS -> movers?.losers
    MoversTab.VOLUME -> movers?.volume
    // In metricFor, halt rows show reason instead of rv; either being null means no secondary
    // line.
    MoversTab.HALTS -> movers?.halts
}.orEmpty()

/** The row's secondary line: the halt reason on HALTs, relative volume everywhere else. */
fun metricFor(row: MoverRow, tab: MoversTab): String? =
    if (tab == MoversTab.HALTS) row.reason else row.rv?.let { Format.relVol(it) }
