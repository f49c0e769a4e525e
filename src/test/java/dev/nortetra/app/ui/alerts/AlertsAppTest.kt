package dev.nortetra.app.ui.alerts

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
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString

class AlertsAppTest : AppTest() {
    /** A symbol rule whose condition holds now; the stand-in's next tick fires it as a real alert. */
    private fun fire(name: String, symbol: String): Alert {
        val rule = Json.parseToJsonElement(
            """{"name":"$name","scope":"symbol","symbol":"$symbol","severity":"high",
               "conditions":{"signal":"pct_move","window":"1m","op":"abs>=","value":0}}""",
        ).jsonObject
        server.locked { server.store.createRule(rule) }
        server.tick()
        return server.locked { server.store.alerts.last { it.rule == name } }
    }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test fun feedShowsFiredAlertsAcksFiltersAndKeepsRowsWhenUnreachable() {
        val first = fire("Any move", "AAPL")
        signIn()
        waitForText("Any move")
        waitForText("TODAY")

        compose.onNodeWithText("Any move").performTouchInput { swipeLeft() }
        try { waitFor { kotlinx.coroutines.runBlocking { graph.db.alertDao().findById(first.id) }?.ackedAt != null } } catch (e: Throwable) { println("DBG local " + kotlinx.coroutines.runBlocking { graph.db.alertDao().findById(first.id) }); compose.onRoot().printToLog("DBG"); java.io.File("/tmp/alerts-dbg.txt").writeText(compose.onRoot().printToString(maxDepth = 30)); throw e }
        waitFor { server.locked { first.ackedAt != null } }

        fire("Other move", "MSFT")
        compose.onNodeWithText("Any move").performTouchInput { swipeDown() }
        waitForText("Other move")

        compose.onNodeWithText("Critical").performClick()
        waitFor { gone("Any move") && gone("Other move") }
        compose.onNodeWithText("Critical").performClick()
        waitForText("Other move")

        compose.onNodeWithText("Other move").performClick()
        waitForText("1D")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Other move")

        server.close()
        compose.onNodeWithText("Any move").performTouchInput { swipeDown() }
        try { waitForText("Can't reach server") } catch (e: Throwable) { java.io.File("/tmp/alerts-dbg.txt").writeText(compose.onRoot().printToString(maxDepth = 30)); throw e }
        waitForText("Other move")
    }
}
