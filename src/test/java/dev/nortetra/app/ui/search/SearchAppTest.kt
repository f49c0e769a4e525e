/*
 * Drives the search screen end to end against the test server started by AppTest. It covers
 * typing, the no-match and unreachable states, and opening a symbol and going back. The second
 * test calls SearchViewModel directly to check what happens to its state while an older search is
 * still pending and a newer query arrives.
 */
package dev.nortetra.app.ui.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import dev.nortetra.app.AppTest
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Test

class SearchAppTest : AppTest() {
    @Test fun openModePickLandsOnTheSymbolAndBackReturns() {
        signIn()
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        waitForText("Gainers")
        compose.onNodeWithContentDescription("Search").performClick()
        waitForText("Search for a symbol or company name")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("zzzz")
        // A query with no hits shows the empty-state text instead of a list.
        waitForText("No matches")
        // Surrounding spaces are trimmed and the lowercase ticker still finds MSFT's row.
        field.performTextReplacement(" msft ")
        waitForText("NASDAQ · stock")
        compose.onNodeWithText("MSFT").performClick()
        waitForText("Microsoft Corp.")
        compose.onNodeWithContentDescription("Add to watchlist").assertExists()
        // Back returns to the Movers screen the search was opened from.
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Gainers")

        compose.onNodeWithContentDescription("Search").performClick()
        // After the server is closed, the next query fails and the screen shows the unreachable
        // message.
        server.close()
        compose.onNode(hasSetTextAction()).performTextReplacement("nvda")
        waitForText("Server unreachable")
    }

    @Test fun aNewerQueryCancelsTheOlderSearchAndKeepsTheResults() {
        signIn()
        val vm = SearchViewModel(graph)
        // Each keystroke idles the main looper 300 ms of Robolectric time, so work the query
        // posted with a delay gets to run.
        fun type(q: String) { vm.onQueryChange(q); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        type("msft")
        waitFor { vm.state.value.status == SearchStatus.LOADED }
        val shown = vm.state.value.results
        // The gate is counted down in finally, so held calls are released even when an assertion
        // fails.
        val gate = holdServer()
        try {
            type("nvda")
            // Waits for exactly one NVDA request in flight before typing the next query.
            waitFor(5_000) { liveCalls("/api/symbols?q=NVDA") == 1 }
            type("aapl")
            waitFor(5_000) { liveCalls("/api/symbols?q=AAPL") == 1 }
            // With AAPL replacing the pending NVDA search, the status stays LOADING and the error
            // stays null. The replaced request is not reported as a failure, and the MSFT results
            // stay shown.
            assertEquals(SearchStatus.LOADING, vm.state.value.status)
            assertEquals(null, vm.state.value.error)
            assertEquals(shown, vm.state.value.results)
        } finally {
            gate.countDown()
        }
    }
}
