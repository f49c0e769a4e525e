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
import androidx.compose.ui.test.printToString
import androidx.core.view.WindowCompat
import dev.nortetra.app.AppTest
import dev.nortetra.app.data.prefs.AppPrefs
import dev.nortetra.app.data.prefs.CHANNELS
import dev.nortetra.app.data.prefs.ThemeMode
import dev.nortetra.app.push.channelId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class SettingsAppTest : AppTest() {
    private lateinit var before: AppPrefs

    @Before fun keep() {
        Runtime.getRuntime().addShutdownHook(Thread {
            val sb = StringBuilder("HOOK ${System.currentTimeMillis()}\n")
            Thread.getAllStackTraces().forEach { (t, st) -> sb.append("T ${t.name}\n"); st.take(60).forEach { sb.append("   $it\n") } }
            java.io.File("/tmp/settings-probe.txt").appendText(sb.toString())
        })
        java.io.File("/tmp/settings-probe.txt").appendText("START ${System.currentTimeMillis()}\n")
        before = runBlocking { graph.prefs.flow.first() }
    }

    private fun ids() = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
    private fun lightBars() = compose.activity.window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    /** Scrolls the settings list to [text] and taps it; idles around the tap so it isn't lost to the scroll. */
    private fun tap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.waitForIdle()
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    @Test fun toneThemeAndQuietHoursChangeFromTheScreen() {
        signIn()
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Server URL")
        val v = graph.prefs.state.value.channelVersion("critical")
        tap("Critical")
        compose.onNodeWithText("Bell").performClick()
        try { waitFor { channelId("critical", v + 1) in ids() && channelId("critical", v) !in ids() } } catch (e: Throwable) {
            val roots = compose.onAllNodes(androidx.compose.ui.test.isRoot())
            val w = runCatching { runBlocking { graph.prefs.setTone("critical", dev.nortetra.app.data.prefs.ToneChoice.Silent, 7); graph.prefs.flow.first().tones["critical"] } }
            val dir = app.filesDir.parentFile
            java.io.File("/tmp/settings-probe.txt").appendText("W=$w same=${compose.activity.application === app} dir=$dir ds=${java.io.File(dir, "files/datastore").listFiles()?.toList()} ")
            java.io.File("/tmp/settings-probe.txt").appendText("FAIL v=$v ids=${ids()} prefs=${runBlocking { graph.prefs.flow.first() }} n=${roots.fetchSemanticsNodes().size}\n" + (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString(30) } + "\n")
            throw e
        }
        waitFor { compose.onAllNodes(hasText("Bell")).fetchSemanticsNodes().size == 1 }

        tap("Dark")
        waitFor { !lightBars() }
        tap("Light")
        waitFor { lightBars() }
        assertEquals(ThemeMode.LIGHT, graph.prefs.state.value.theme)

        tap("Quiet hours")
        waitFor { graph.prefs.state.value.quietEnabled }
        tap("Start")
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextReplacement("23")
        fields[1].performTextReplacement("15")
        compose.onNodeWithText("OK").performClick()
        waitForText("23:15")
        assertEquals(23 * 60 + 15, graph.prefs.state.value.quietStartMin)

        tap("Sign out")
        waitForText("Sign in")
    }
}
