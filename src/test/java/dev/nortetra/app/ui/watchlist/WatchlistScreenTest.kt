package dev.nortetra.app.ui.watchlist

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.printToString
import dev.nortetra.app.AppTest
import org.junit.Test

class WatchlistScreenTest : AppTest() {
    private fun dump(tag: String) = java.io.File("/tmp/markets-wl.txt").appendText("== $tag\n" + compose.onRoot().printToString() + "\n")

    private fun addViaSearch(typed: String, symbol: String) {
        compose.onNodeWithText("Add symbols").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        waitForText(symbol)
        compose.onNodeWithText(symbol).performClick()
        waitFor { server.locked { server.store.watchlist.any { it.symbol == symbol } } }
        waitForText("Add symbols")
    }

    @Test fun again1() = addRemoveReorder()
    @Test fun again2() = addRemoveReorder()
    @Test fun addRemoveReorder() {
        java.io.File("/tmp/markets-wl.txt").appendText("START\n")
        try {
            signIn()
            compose.onAllNodesWithText("Watchlist").onFirst().performClick()
            waitForText("Add symbols")
            addViaSearch("nvd", "NVDA")
            addViaSearch("aap", "AAPL")
            waitForText("AAPL")
            dump("two")
            compose.onNodeWithContentDescription("Reorder AAPL").performTouchInput {
                down(center); advanceEventTime(1000); moveBy(androidx.compose.ui.geometry.Offset(0f, -60f)); moveBy(androidx.compose.ui.geometry.Offset(0f, -60f)); up()
            }
            try { waitFor(5000) { server.locked { server.store.watchlist.map { it.symbol } } == listOf("AAPL", "NVDA") } } catch (e: Throwable) {
                val r = kotlinx.coroutines.runBlocking { runCatching { graph.watchlist.reorder(listOf("AAPL", "NVDA")) } }
                java.io.File("/tmp/markets-wl.txt").appendText("DIRECT: $r ${r.exceptionOrNull()?.stackTraceToString()}\n")
                throw e
            }
            compose.onNodeWithText("NVDA").performTouchInput { swipeLeft() }
            waitFor { server.locked { server.store.watchlist.map { it.symbol } } == listOf("AAPL") }
        } finally { dump("end") }
    }
}
