/*
 * Runs the alerts feed in the full app against the test server. Alerts are created directly in the
 * server store, and the test checks the first load, acknowledging by swipe, pull-to-refresh, the
 * severity filter, opening a row and the error banner. Each step waits on what is visible on
 * screen or on the server's state.
 */
package dev.nortetra.app.ui.alerts

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import dev.nortetra.app.AppTest
import dev.nortetra.stub.Alert
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Test

class AlertsAppTest : AppTest() {
    /** A symbol rule whose condition holds now, evaluated as the stand-in's tick does but not pushed on the socket. */
    private fun fire(name: String, symbol: String): Alert {
        val rule = Json.parseToJsonElement(
            """{"name":"$name","scope":"symbol","symbol":"$symbol","severity":"high",
               "conditions":{"signal":"pct_move","window":"1m","op":"abs>=","value":0}}""",
        ).jsonObject
        return server.locked {
            server.store.createRule(rule)
            // Evaluating right away creates the alert without waiting for the server's tick; last
            // picks the newest alert of the rule.
            server.store.evaluate(System.currentTimeMillis(), System.currentTimeMillis(), emptyList())
            server.store.alerts.last { it.rule == name }
        }
    }

    /**
     * Returns false instead of throwing when nothing matches, so it can be polled inside waitFor.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun feedShowsFiredAlertsAcksFiltersAndKeepsRowsWhenUnreachable() {
        val first = fire("Any move", "AAPL")
        signIn()
        // An alert that exists before sign-in shows up on the first load, under the TODAY header.
        waitFor { shown("Any move") && shown("TODAY") }

        compose.onNodeWithText("Any move").performTouchInput { swipeLeft() }
        // first is the server's own object, so its ackedAt shows whether the acknowledgement
        // arrived.
        waitFor { server.locked { first.ackedAt != null } }

        fire("Other move", "MSFT")
        // The second alert was never pushed, so only pull-to-refresh brings it in.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitFor { shown("Other move") }

        // The Critical chip hides both high-severity rows; tapping it again clears the filter.
        compose.onNodeWithText("Critical").performClick()
        waitFor { !shown("Any move") && !shown("Other move") }
        compose.onNodeWithText("Critical").performClick()
        waitFor { shown("Other move") }

        compose.onNodeWithText("Other move").performClick()
        // Tapping a row opens its symbol screen ("1D"); Back returns to the feed.
        waitFor { shown("1D") }
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor { shown("Other move") }

        server.close()
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        // With the server closed, a refresh shows the banner and keeps every row already loaded.
        waitFor { shown("Can't reach server") && shown("Other move") && shown("Any move") }
    }
}
