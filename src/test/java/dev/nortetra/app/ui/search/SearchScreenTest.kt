package dev.nortetra.app.ui.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import dev.nortetra.app.AppTest
import org.junit.Test

class SearchScreenTest : AppTest() {
    private fun dump(tag: String) = java.io.File("/tmp/markets-search.txt").appendText("== $tag\n" + compose.onRoot().printToString() + "\n")

    @Test fun openModeLandsOnSymbol() {
        java.io.File("/tmp/markets-search.txt").writeText("")
        try {
            signIn()
            compose.onAllNodesWithText("Movers").onFirst().performClick()
            waitForText("Gainers")
            compose.onNodeWithContentDescription("Search").performClick()
            waitForText("Search for a symbol or company name")
            compose.onNode(hasSetTextAction()).performTextInput(" msft")
            waitForText("Microsoft Corp.")
            dump("hits")
            compose.onNodeWithText("MSFT").performClick()
            waitForText("STATS")
            dump("symbol")
            compose.onNodeWithContentDescription("Back").performClick()
            waitForText("Gainers")
        } finally { dump("end") }
    }
}
