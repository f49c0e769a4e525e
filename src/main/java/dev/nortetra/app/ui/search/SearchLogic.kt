package dev.nortetra.app.ui.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Pure symbol-search logic. Two jobs:
 *
 *  1. [normalise] — tidy a raw query: trim whitespace, and
 *     uppercase when it looks like a ticker (short, no spaces).
 *
 *  2. [debouncedQueries] — turn a keystroke flow into a flow that
 *     only emits after the user pauses, so we don't hammer the backend.
 */
object SearchLogic {

    /** Tickers are short and have no spaces; full names don't. */
    private val SYMBOL_LOOKING = Regex("^[A-Za-z.]{1,10}$")

    /**
     * "  aapl " becomes "AAPL" and "brk.b" becomes "BRK.B"; "apple inc" has a space and "3m" a
     * digit, so both stay trimmed only. Blank input returns "".
     */
    fun normalise(raw: String): String {
        val trimmed = raw.trim()
        return if (SYMBOL_LOOKING.matches(trimmed)) trimmed.uppercase() else trimmed
    }

    /**
     * Emit a normalised query only after [input] has been quiet for [debounceMs].
     * [distinctUntilChanged] also drops re-emits of an identical normalised query.
     */
    @OptIn(kotlinx.coroutines.FlowPreview::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun debouncedQueries(
        input: Flow<String>,
        debounceMs: Long = 250L,
    ): Flow<String> =
        input
            .debounce(debounceMs)
            .map { normalise(it) }
            .distinctUntilChanged()
}
