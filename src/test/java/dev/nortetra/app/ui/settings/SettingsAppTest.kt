/*
 * Changes the alert tone, theme, quiet hours and sign-in state through the settings screen. Each
 * change is checked against state outside the UI: the registered notification channels, the
 * status-bar appearance and graph.prefs.
 */
package dev.nortetra.app.ui.settings

import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import dev.nortetra.app.AppTest
import dev.nortetra.app.data.prefs.ThemeMode
import dev.nortetra.app.push.channelId
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsAppTest : AppTest() {
    /**
     * Ids of the notification channels currently registered with the system.
     */
    private fun ids() = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
    /**
     * True when the status bar is set for a light background, which is what the Light theme should
     * produce.
     */
    private fun lightBars() = compose.activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    /**
     * Scrolls the settings list to the text first, so that rows below the visible area can be
     * clicked.
     */
    private fun tap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    @Test fun toneThemeAndQuietHoursChangeFromTheScreen() {
        signIn()
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Server URL")
        // A channel's sound cannot change after creation, so a new tone must register the next
        // version's channel id and delete the old one.
        val v = graph.prefs.state.value.channelVersion("critical")
        tap("Critical")
        compose.onNodeWithText("Bell").performClick()
        waitFor { channelId("critical", v + 1) in ids() && channelId("critical", v) !in ids() }
        // Only one Bell remains, so the picker has closed and the row shows the chosen tone.
        waitFor { compose.onAllNodes(hasText("Bell")).fetchSemanticsNodes().size == 1 }

        tap("Dark")
        waitFor { !lightBars() }
        tap("Light")
        waitFor { lightBars() }
        assertEquals(ThemeMode.LIGHT, graph.prefs.state.value.theme)

        tap("Quiet hours")
        waitFor { graph.prefs.state.value.quietEnabled }
        tap("Start")
        // The hour and minute fields inside the time dialog, in that order.
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextReplacement("23")
        fields[1].performTextReplacement("15")
        compose.onNodeWithText("OK").performClick()
        waitForText("23:15")
        // Quiet start is stored as minutes from midnight: 23 * 60 + 15 = 1395.
        assertEquals(23 * 60 + 15, graph.prefs.state.value.quietStartMin)

        tap("Sign out")
        waitForText("Sign in")
    }
}
