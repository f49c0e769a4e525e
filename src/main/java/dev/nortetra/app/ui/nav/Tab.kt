/*
 * Four navigation tabs, each pairing a route string with a display title.
 */
package dev.nortetra.app.ui.nav

enum class Tab(val route: String, val title: String) {
    ALERTS("alerts", "Alerts"),
    MOVERS("movers", "Movers"),
    WATCHLIST("watchlist", "Watchlist"),
    RULES("rules", "Rules"),
}
