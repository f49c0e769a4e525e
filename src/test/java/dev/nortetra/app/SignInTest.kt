/*
 * Drives the sign-in form through the AppTest helpers and checks both the screen and the stored
 * prefs. A correct password lands on the Alerts tab with signedIn true and the server URL saved. A
 * wrong password, or a port with nothing listening, leaves signedIn false and shows the reason in
 * the banner.
 */
package dev.nortetra.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class SignInTest : AppTest() {
    @Test fun rightPasswordReachesTheAlertsTab() {
        signIn()
        compose.onAllNodesWithText("Alerts").onFirst().assertIsDisplayed()
        assertTrue(graph.prefs.state.value.signedIn)
        assertEquals(server.url, graph.prefs.state.value.serverUrl)
    }

    @Test fun wrongPasswordAndUnreachableServerShowInTheBanner() {
        typeLogin(password = "wrong")
        waitForText("Wrong password")
        assertFalse(graph.prefs.state.value.signedIn)

        // ServerSocket(0) binds a free port and use closes it at once, so the URL names a local
        // port where the connection is refused.
        val nothing = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        typeLogin(url = nothing)
        waitForText("Can't reach $nothing")
        assertFalse(graph.prefs.state.value.signedIn)
    }
}
