package dev.nortetra.app.ui.watchlist

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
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
import org.robolectric.Shadows.shadowOf

class WatchlistAppTest : AppTest() {
    /** The stand-in's watchlist, waited for while the app's main looper runs. */
    private fun waitForList(vararg symbols: String) = waitFor {
        shadowOf(Looper.getMainLooper()).idle()
        server.locked { server.store.watchlist.map { it.symbol } } == symbols.toList()
    }

    private fun addViaSearch(typed: String, symbol: String) {
        compose.onNodeWithText("Add symbols").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        waitForText(symbol)
        compose.onNodeWithText(symbol).performClick()
        waitForText("Add symbols")
    }

    @Test fun addViaSearchThenReorderAndRemoveReachTheStandIn() {
        signIn()
        compose.onAllNodesWithText("Watchlist").onFirst().performClick()
        addViaSearch("nvd", "NVDA")
        addViaSearch("aap", "AAPL")
        waitForList("NVDA", "AAPL")
        waitForText("Apple Inc.")

        compose.onNodeWithContentDescription("Reorder AAPL").performTouchInput {
            down(center); advanceEventTime(1_000); moveBy(Offset(0f, -60f)); moveBy(Offset(0f, -60f)); up()
        }
        waitForList("AAPL", "NVDA")

        compose.onNodeWithText("NVDA").performTouchInput { swipeLeft() }
        waitForList("AAPL")
        waitFor { compose.onAllNodesWithText("NVDA").fetchSemanticsNodes().isEmpty() }
    }
}
