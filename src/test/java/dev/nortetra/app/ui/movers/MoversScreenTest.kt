package dev.nortetra.app.ui.movers

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import dev.nortetra.app.AppTest
import org.junit.Test

class MoversScreenTest : AppTest() {
    @Test fun moversRowsShown() {
        signIn()
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        val gainers = server.locked { server.market.movers("5m")!!["gainers"].toString() }
        java.io.File("/tmp/markets-debug.txt").writeText("GAINERS $gainers\n")
        waitFor(30_000) { server.market.tickers.keys.any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        java.io.File("/tmp/markets-debug.txt").appendText(compose.onRoot().printToString())
    }
}
