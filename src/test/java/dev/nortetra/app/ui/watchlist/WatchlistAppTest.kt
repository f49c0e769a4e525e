/*
 * Builds a watchlist through the UI and checks each change against the server's stored list:
 * adding through search, live quotes on a row, drag to reorder and swipe to remove.
 */
package dev.nortetra.app.ui.watchlist

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import dev.nortetra.app.AppTest
import org.junit.Test

class WatchlistAppTest : AppTest() {
    private fun waitForList(vararg symbols: String) = waitFor {
        // Compares order as well as contents of the server's list, read under its lock.
        server.locked { server.store.watchlist.map { it.symbol } } == symbols.toList()
    }

    /**
     * Texts of the first clickable node carrying the symbol, that is the row, read from its merged
     * semantics.
     */
    private fun row(symbol: String): List<String> = compose.onAllNodes(hasText(symbol) and hasClickAction()).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun addViaSearch(typed: String, symbol: String) {
        compose.onNodeWithText("Add symbols").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        waitForText(symbol)
        compose.onNodeWithText(symbol).performClick()
        // Picking a result returns to the watchlist, where the Add symbols button shows again.
        waitForText("Add symbols")
    }

    @Test fun addViaSearchThenReorderAndRemoveReachTheStandIn() {
        signIn()
        compose.onAllNodesWithText("Watchlist").onFirst().performClick()
        addViaSearch("nvd", "NVDA")
        addViaSearch("aap", "AAPL")
        waitForList("NVDA", "AAPL")
        // Live quotes patch price and change; the relative volume from the refresh stays.
        waitFor { row("AAPL").size == 5 }
        val first = row("AAPL")
        // Index 2 must differ from the first reading, showing that a quote arrived, while index 4
        // still ends in ×.
        waitFor { row("AAPL").let { it.size == 5 && it[2] != first[2] && it[4].endsWith("\u00D7") } }

        compose.onNodeWithContentDescription("Reorder AAPL").performTouchInput {
            // The 1000 ms hold starts the drag, and 120 px upward moves AAPL above NVDA.
            down(center); advanceEventTime(1_000); moveBy(Offset(0f, -60f)); moveBy(Offset(0f, -60f)); up()
        }
        waitForList("AAPL", "NVDA")

        // Swiping left removes the row from both the screen and the server's list.
        compose.onNodeWithText("NVDA").performTouchInput { swipeLeft() }
        waitForList("AAPL")
        waitFor { compose.onAllNodesWithText("NVDA").fetchSemanticsNodes().isEmpty() }
    }
}
