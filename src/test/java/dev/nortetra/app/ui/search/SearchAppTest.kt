package dev.nortetra.app.ui.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.nortetra.app.AppTest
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
        waitForText("No matches")
        field.performTextReplacement(" msft ")
        waitForText("NASDAQ · stock")
        compose.onNodeWithText("MSFT").performClick()
        waitForText("Microsoft Corp.")
        compose.onNodeWithContentDescription("Add to watchlist").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Gainers")

        compose.onNodeWithContentDescription("Search").performClick()
        server.close()
        compose.onNode(hasSetTextAction()).performTextReplacement("nvda")
        waitForText("Server unreachable")
    }
}
