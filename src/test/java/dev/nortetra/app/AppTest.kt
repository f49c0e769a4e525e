package dev.nortetra.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import dev.nortetra.app.data.prefs.dataStore
import dev.nortetra.stub.StubServer
import kotlinx.coroutines.cancel
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the end-to-end tests: the stand-in server on a free loopback port, and the app as README
 * starts it (NortetraApplication from the manifest, MainActivity launched by Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    lateinit var server: StubServer

    val app: NortetraApplication get() = ApplicationProvider.getApplicationContext()
    val graph: AppGraph get() = app.appGraph

    @Before fun startServer() { server = StubServer(password = PASSWORD).start() }

    @After fun stopServer() {
        // The prefs DataStore is one per process and outlives this test's app: clear it for the next.
        // DataStore runs an edit's transform in its caller's context, often the main looper: keep
        // that looper running until the clear is through, else a queued transform never runs and
        // blocks every later edit.
        val store = app.dataStore
        val clearing = thread { runBlocking { store.edit { it.clear() } } }
        val until = System.currentTimeMillis() + 10_000
        while (clearing.isAlive && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            clearing.join(20)
        }
        graph.scope.cancel()
        server.close()
    }

    /** Types [url] and [password] into the login screen and taps Sign in, as a user would. */
    fun typeLogin(url: String = server.url, password: String = PASSWORD) {
        compose.onNodeWithText("Server").performTextReplacement(url)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    /** Signs in to the stand-in and waits for the tabs. */
    fun signIn() {
        typeLogin()
        waitForText("Watchlist")
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitFor(timeoutMs) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [condition], running what the app has queued on the main looper between checks. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Holds the stand-in's lock, so that every request waits, until the returned latch is counted down. */
    fun holdServer(): CountDownLatch {
        val held = CountDownLatch(1)
        val gate = CountDownLatch(1)
        thread { server.locked { held.countDown(); gate.await() } }
        held.await()
        return gate
    }

    /** The app's HTTP calls whose URL holds [part], running or queued, and not cancelled. */
    fun liveCalls(part: String) = graph.api.http.dispatcher.let { it.runningCalls() + it.queuedCalls() }
        .count { part in it.request().url.toString() && !it.isCanceled() }

    /**
     * With the stand-in held, taps [older] then [newer]: the request for [query] + [newer] stays
     * live while the one for [query] + [older] is cancelled, and once released no error shows.
     */
    fun newerTapCancelsOlder(query: String, older: String, newer: String) {
        val gate = holdServer()
        try {
            compose.onNodeWithText(older).performClick()
            compose.onNodeWithText(newer).performClick()
            waitFor(5_000) { liveCalls(query + newer) == 1 }
            Thread.sleep(200)
            assertEquals(0, liveCalls(query + older))
        } finally {
            gate.countDown()
        }
        waitFor { liveCalls(query) == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(compose.onAllNodesWithText("Server unreachable").fetchSemanticsNodes().isEmpty())
    }

    companion object { const val PASSWORD = "secret" }
}
