/*
 * Runs the signed-in app against a StubServer and follows the live socket end to end. It closes
 * the server-side session and waits for the client to reconnect, subscribes to quotes, bars and
 * movers, then test-fires a rule from the Rules screen and checks the stored alert and its
 * notification. Muting the symbol from that notification keeps the next fire silent, and moving
 * the activity to CREATED closes the socket. Server state is read only inside server.locked.
 */
package dev.nortetra.app.data.api

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import dev.nortetra.app.AppTest
import dev.nortetra.stub.Alert
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LiveSocketAppTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Notifications are tagged by symbol, so this returns the one posted for a given ticker, or
     * null.
     */
    private fun posted(tag: String) = nm.activeNotifications.firstOrNull { it.tag == tag }?.notification
    private fun stored(id: String) = runBlocking { graph.db.alertDao().findById(id) }
    /**
     * singleOrNull is null both when no session is open and when more than one is, so waits on it
     * pass only with exactly one connection.
     */
    private fun session() = server.locked { server.sessions.singleOrNull() }
    private fun fires(): List<Alert> = server.locked { server.store.alerts.filter { it.rule == "Pinned" } }

    /**
     * Grants POST_NOTIFICATIONS before each test so the app is allowed to post.
     */
    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun socketReconnectsDeliversEventsAndStoresAndNotifiesTestFires() {
        // The rule starts disabled, and fires() picks its alerts by the name Pinned.
        val rule = """{"name":"Pinned","scope":"symbol","symbol":"AMD","severity":"high","enabled":false,
            "conditions":{"signal":"pct_move","window":"5m","op":"abs>=","value":50}}"""
        server.locked { server.store.createRule(Json.parseToJsonElement(rule).jsonObject) }
        signIn()
        waitFor(30_000) { session() != null }

        val got = ConcurrentHashMap.newKeySet<String>()
        // Each flow is collected in graph.scope with UNDISPATCHED start, so the collector runs up
        // to its first suspension before this thread goes on and early emissions are not missed.
        // Only each item's class simple name is recorded.
        listOf<Flow<Any>>(graph.market.quotes, graph.market.bars, graph.market.moversLive, graph.socket.events.filterIsInstance<LiveEvent.HealthUpdate>())
            .forEach { f -> graph.scope.launch(start = CoroutineStart.UNDISPATCHED) { f.collect { got += it::class.simpleName!! } } }
        val dropped = session()!!
        // Code 1001 closes the socket from the server side. The wait then needs a different
        // session object and the CONNECTED state, which shows the client reconnected on its own.
        dropped.socket!!.close(1001, "dropped")
        waitFor(30_000) { session().let { it != null && it !== dropped } && graph.socket.state.value == SocketState.CONNECTED }
        graph.socket.subscribeQuotes(listOf("AMD"))
        graph.socket.subscribeBars("AMD")
        graph.socket.subscribeMovers("1m")
        // The wait ends only once an event of each kind has arrived over the reconnected socket.
        waitFor(30_000) { got.containsAll(listOf("QuoteUpdate", "BarUpdate", "Movers", "HealthUpdate")) }

        compose.onNodeWithText("Rules").performClick()
        waitFor(30_000) { compose.onAllNodesWithText("Big 5m move").fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the list until Pinned is on screen so it can be clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Pinned"))
        compose.onNodeWithText("Pinned").performClick()
        waitFor(30_000) { compose.onAllNodesWithText("Test fire").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Test fire").performScrollTo().performClick()
        // Waits for exactly one Pinned alert on the server, with its stored row flagged test and a
        // notification tagged AMD; the title then carries a " (test)" suffix.
        waitFor(30_000) { fires().singleOrNull()?.let { stored(it.id)?.test } == true && posted("AMD") != null }
        assertEquals(fires()[0].title + " (test)", posted("AMD")!!.extras.getString(Notification.EXTRA_TITLE))

        // Sending the Mute 1h action removes the AMD notification. The second fire is still stored
        // but posts nothing, so the mute covers later alerts for that symbol.
        posted("AMD")!!.actions.first { it.title == "Mute 1h" }.actionIntent.send()
        waitFor(30_000) { posted("AMD") == null }
        compose.onNodeWithText("Test fire").performScrollTo().performClick()
        waitFor(30_000) { fires().size == 2 && stored(fires()[1].id) != null }
        assertNull(posted("AMD"))

        // Once the activity is only CREATED, the server loses its session and the client reports
        // DISCONNECTED.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitFor(30_000) { session() == null }
        assertEquals(SocketState.DISCONNECTED, graph.socket.state.value)
    }
}
