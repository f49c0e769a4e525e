/*
 * A zero-argument callback that calls toggleWatchlist on the held SymbolViewModel.
 */
package dev.nortetra.app.ui.symbol

internal class WatchlistToggle(
    private val receiver: SymbolViewModel,
) : () -> Unit {
    override fun invoke() = receiver.toggleWatchlist()
}
