/*
 * Drives the messaging service end to end under Robolectric: each test feeds data maps to
 * NortetraMessagingService.onMessageReceived or onNewToken, then checks the app graph's database
 * and prefs, the NotificationManager, the activities that notification PendingIntents start, and
 * the test server. hostReady must run before any WorkManager work is queued. It grants the
 * notification permission, marks the active network validated so CONNECTED work can run, and
 * clears WorkManager's static instances. Background work is awaited through settle, which idles
 * the main looper in 500 ms steps while polling. Notification intents are replayed into the
 * running MainActivity through deliver.
 */
package dev.nortetra.app.push

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import dev.nortetra.app.AppTest
import dev.nortetra.app.MainActivity
import dev.nortetra.app.ibkr.IbkrLaunchActivity
import dev.nortetra.app.AppGraph
import dev.nortetra.stub.Alert
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

class PushTest : AppTest() {
    /**
     * Lazy, so the service is created only after hostReady has reset WorkManager and granted the
     * permission.
     */
    private val service by lazy { Robolectric.buildService(NortetraMessagingService::class.java).create().get() }
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before fun hostReady() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The host's network is up and validated, as WorkManager's CONNECTED constraint checks.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // WorkManager keeps its instance in statics that outlive an earlier test's app.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }

    /**
     * Calls onMessageReceived synchronously on the test thread, so its effects can be asserted on
     * the next line; mapOf keeps the last value for a repeated key.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("nortetra@fcm").setData(mapOf(*data)).build())

    /**
     * Builds a complete alert payload. The extra pairs come last, so a key repeated in more
     * replaces the default.
     */
    private fun pushAlert(id: String, symbol: String, vararg more: Pair<String, String>) = push(
        "type" to "alert", "id" to id, "symbol" to symbol, "title" to "$symbol +3.2% in 5m",
        "severity" to "high", "channel" to "high", *more,
    )

    /**
     * Alerts are tagged with their symbol and system messages with Notifier.SYSTEM_TAG. Null means
     * nothing is showing, which the tests use to prove an alert was dropped, muted or cancelled.
     */
    private fun posted(tag: String): Notification? = nm.activeNotifications.firstOrNull { it.tag == tag }?.notification
    /**
     * Blocks on the suspend DAO lookup; null means the alert was never written.
     */
    private fun stored(id: String) = runBlocking { graph.db.alertDao().findById(id) }
    /**
     * first throws when no action has that title, which fails the test.
     */
    private fun action(n: Notification, title: String) = n.actions.first { it.title == title }.actionIntent

    /** Waits for [condition] while the main looper runs what WorkManager posts to it (time passes). */
    private fun settle(condition: () -> Boolean) = waitFor(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); condition() }

    /** Delivers [intent] to the running single-top MainActivity, as the system does. */
    private fun deliver(intent: Intent) = compose.activityRule.scenario.onActivity {
        // onNewIntent is protected, so it is called reflectively; onActivity runs the block on the
        // main thread.
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, it, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
    }

    @Test fun pushedMessagesAreStoredAndNotifiedByType() {
        signIn()
        // An alert is stored under its id and notified under its symbol tag; its channel "high"
        // maps to the "high_v1" channel id.
        pushAlert("p1", "AAPL")
        assertEquals("AAPL", stored("p1")?.symbol)
        assertEquals("high_v1", posted("AAPL")?.channelId)

        // A payload with "test" is shown with " (test)" appended to its title but is never stored.
        pushAlert("p2", "MSFT", "test" to "1")
        assertNull(stored("p2"))
        assertEquals("MSFT +3.2% in 5m (test)", posted("MSFT")?.extras?.getString(Notification.EXTRA_TITLE))

        // An alert without an id or without a symbol is neither notified nor stored.
        push("type" to "alert", "symbol" to "NVDA", "title" to "no id")
        push("type" to "alert", "id" to "p3", "title" to "no symbol")
        assertNull(posted("NVDA"))
        assertNull(stored("p3"))

        // A non-alert type goes to the system channel under a fixed tag. Its content intent opens
        // MainActivity with ACTION_OPEN_HEALTH, which leads to the screen showing "Server URL".
        push("type" to "fill", "title" to "Filled", "body" to "AAPL 10 @ 229.50")
        val system = posted(Notifier.SYSTEM_TAG)!!
        assertEquals("system_v1", system.channelId)
        system.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Notifier.ACTION_OPEN_HEALTH, opened.action)
        deliver(opened)
        waitForText("Server URL")
    }

    @Test fun newTokenIsRegisteredAndSignOutUnregistersIt() {
        signIn()
        // onNewToken only queues work; settle runs it until the server lists the device and prefs
        // record the token.
        service.onNewToken("tok-1")
        settle { server.locked { "tok-1" in server.store.devices } && graph.prefs.state.value.registeredToken == "tok-1" }

        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Sign out").performClick()
        waitForText("Sign in")
        // Signing out removes the device on the server and clears registeredToken.
        settle { server.locked { server.store.devices.isEmpty() } }
        assertNull(graph.prefs.state.value.registeredToken)

        // A token that arrives while signed out runs its "register-device" work to completion
        // without reaching the server.
        service.onNewToken("tok-2")
        settle { WorkManager.getInstance(app).getWorkInfosForUniqueWork("register-device").get().all { it.state.isFinished } }
        assertFalse(server.locked { "tok-2" in server.store.devices })
        // Signing in again registers the token that was held back.
        signIn()
        settle { server.locked { "tok-2" in server.store.devices } && graph.prefs.state.value.registeredToken == "tok-2" }
    }

    @Test fun muteChartAndIbkrActions() {
        signIn()
        pushAlert("m1", "AAPL")
        // A second alert for the same symbol replaces the notification under the same tag, and
        // number counts both.
        pushAlert("m2", "AAPL")
        val n = posted("AAPL")!!
        assertEquals(2, n.number)

        // The Chart action starts MainActivity, which opens the symbol's chart once the intent is
        // delivered.
        action(n, "Chart").send()
        val chart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, chart.component?.className)
        deliver(chart)
        waitForText("1D")

        // IbkrLaunchActivity starts a view of the portal URL and finishes right away.
        action(n, "Open in IBKR").send()
        val ibkr = Robolectric.buildActivity(IbkrLaunchActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(ibkr.isFinishing)
        assertEquals("https://www.interactivebrokers.com/portal/", shadowOf(app).nextStartedActivity.dataString)

        // Mute records the symbol as muted and cancels its notification. A later alert is still
        // stored but not shown.
        action(n, "Mute 1h").send()
        settle { runBlocking { graph.db.mutedDao().isMuted("AAPL", System.currentTimeMillis()) } && posted("AAPL") == null }
        pushAlert("m3", "AAPL")
        assertNotNull(stored("m3"))
        assertNull(posted("AAPL"))
    }

    @Test fun receiptsOfPushedAlertsReachTheStandIn() {
        signIn()
        // With op "abs>=" and value 0, any move matches, so the server's own evaluation soon fires
        // the rule.
        val rule = Json.parseToJsonElement(
            """{"name":"Any move","scope":"symbol","symbol":"AAPL","severity":"normal",
               "conditions":{"signal":"pct_move","window":"1m","op":"abs>=","value":0}}""",
        ).jsonObject
        server.locked { server.store.createRule(rule) }
        var fired: Alert? = null
        // fired is captured and set inside the lock; the loop ends only once the alert also has
        // sentAt.
        waitFor { server.locked { fired = server.store.alerts.firstOrNull { it.rule == "Any move" && it.sentAt != null } }; fired != null }
        val a = fired!!
        // Pushes the fired alert back with every field the server sent, as if the push had
        // arrived.
        push(
            "type" to "alert", "id" to a.id, "seq" to a.seq.toString(), "symbol" to a.symbol, "title" to a.title,
            "severity" to a.severity, "channel" to a.channel, "triggered_at" to a.triggeredAt.toString(),
            "sent_at" to a.sentAt.toString(),
        )
        // Handling the push reports a receipt: the server sets receivedAt and the local row is
        // marked receiptReported.
        settle { server.locked { a.receivedAt != null } && stored(a.id)?.receiptReported == true }
        assertTrue(runBlocking { graph.session.latency() }.received >= 1)
    }

    @Test fun healthSamplesTheClockOffsetWhichPersists() {
        signIn()
        val offset = graph.clock.offset
        // The health check that runs after sign-in takes at least one clock sample.
        settle { offset.samples > 0 }
        val sp = app.getSharedPreferences("clock", 0)
        // Long.MIN_VALUE as the default makes a missing key fail the comparison.
        assertEquals(offset.offsetMs, sp.getLong("offset", Long.MIN_VALUE))
        sp.edit().putLong("offset", 4321).commit()
        // A fresh AppGraph reads the persisted offset when it is built.
        val restored = AppGraph(app)
        assertEquals(4321L, restored.clock.offset.offsetMs)
        // Cancels the extra graph's scope so its coroutines do not outlive the test.
        restored.scope.cancel()
    }
}
