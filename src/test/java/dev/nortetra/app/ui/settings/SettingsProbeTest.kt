package dev.nortetra.app.ui.settings

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import dev.nortetra.app.AppTest
import dev.nortetra.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsProbeTest : AppTest() {
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun log(s: String) = java.io.File("/tmp/settings-probe.txt").appendText(s + "\n")
    @Test fun probe() {
        val newer = StubServer(password = PASSWORD, latestVersionCode = 104, latestVersionName = "1.0.4").start()
        try {
            typeLogin(url = newer.url + "/")
            waitForText("Watchlist")
            compose.onNodeWithContentDescription("Settings").performClick()
            waitForText("Server URL")
            show("Market data")
            waitFor { compose.onAllNodesWithText("stand-in walk", substring = true).fetchSemanticsNodes().isNotEmpty() }
            show("IBKR")
            show("Dispatch")
            show("Alerts")
            waitFor { compose.onAllNodesWithText("sent · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            show("Check for updates")
            log("PROBE1 " + compose.onRoot().printToString(50))
            compose.onNodeWithText("Check for updates").performClick()
            waitForText("Version 1.0.4 (104) available")
            show("Download")
            compose.onNodeWithText("Download").performClick()
            Thread.sleep(500); compose.waitForIdle()
            log("PROBE2 " + compose.onRoot().printToString(50))
            val dm = app.getSystemService(DownloadManager::class.java)
            val sdm = shadowOf(dm)
            waitFor { sdm.requestCount == 1 }
            val id = 1L.let { (1..100L).first { sdm.getRequest(it) != null } }
            val req = sdm.getRequest(id)
            log("PROBE uri=" + shadowOf(req).uri)
            shadowOf(req).status = DownloadManager.STATUS_SUCCESSFUL
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(app).nextStartedActivity
            log("PROBE started=$started type=${started?.type} data=${started?.data}")
            assertEquals("${newer.url}/app/nortetra-1.0.4.apk", shadowOf(req).uri.toString())
            assertEquals(UpdateInstaller.APK_MIME, started.type)
        } finally { newer.close() }
    }
}
