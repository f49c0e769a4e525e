package dev.nortetra.app.ui.movers

/** The four movers lists, with their query kind and display label. */
enum class MoversTab(val kind: String, val label: String) {
    /**
     * kind is the query value sent for the list; label is the tab text.
     */
    GAINERS("gainers", "Gainers"),
    LOSERS("losers", "Losers"),
    VOLUME("volume", "Volume"),
    HALTS("halts", "Halts"),
}
