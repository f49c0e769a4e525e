package dev.nortetra.app.ui.symbol

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import dev.nortetra.app.AppTest
import org.junit.Test

class SymbolScreenTest : AppTest() {
    private fun dump(tag: String) = java.io.File("/tmp/markets-sym.txt").appendText("== $tag\n" + compose.onRoot().printToString() + "\n")

    @Test fun starTogglesWatchlist() {
        java.io.File("/tmp/markets-sym.txt").writeText("")
        try {
            signIn()
            graph.pendingRoute.value = "symbol/TSLA"
            waitForText("Tesla Inc.")
            dump("sym")
            compose.onNodeWithContentDescription("Add to watchlist").performClick()
            waitFor { server.locked { server.store.watchlist.any { it.symbol == "TSLA" } } }
            waitFor { compose.onAllNodesWithContentDescription("Remove from watchlist").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Remove from watchlist").performClick()
            waitFor { server.locked { server.store.watchlist.none { it.symbol == "TSLA" } } }
        } finally { dump("end") }
    }
}
