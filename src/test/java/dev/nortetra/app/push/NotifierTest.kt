/*
 * Posts alerts through Notifier under Robolectric and reads back the active notifications. It
 * covers per-symbol stacking into an inbox, severity colours and channels, action PendingIntents,
 * quiet-hours behaviour, and a digest summary. Alert notifications are tagged by symbol and the
 * digest by Notifier.SUMMARY_TAG; each test gets a fresh Notifier and default AppPrefs.
 */
package dev.nortetra.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import dev.nortetra.app.NortetraApplication
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.data.prefs.AppPrefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    private val app: NortetraApplication = ApplicationProvider.getApplicationContext()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val notifier = Notifier(app)
    private val prefs = AppPrefs()

    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Builds a minimal alert whose title doubles as its id and whose channel equals its severity;
     * only symbol, title and severity vary.
     */
    private fun alert(symbol: String, title: String, severity: String = "high") = AlertEntity(
        id = title, seq = null, symbol = symbol, ruleId = null, rule = "", severity = severity, channel = severity,
        title = title, body = "", escalation = false, price = null, pct = null, window = null, relVol = null,
        spark = "", metricsJson = "{}", sourceTs = 0, triggeredAt = 0, sentAt = null, receivedAt = null, ackedAt = null,
    )

    private fun posted(tag: String): Notification? = nm.activeNotifications.firstOrNull { it.tag == tag }?.notification
    /**
     * Returns the inbox lines of a notification, or null when it has none, which tells a single
     * post apart from a stack.
     */
    private fun lines(n: Notification?) = n?.extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }

    /**
     * The first alert for a symbol posts a plain notification. A second for the same symbol turns
     * it into an inbox, newest first, with number 2 and the critical alert's colour and channel.
     * Other symbols stay separate, and after cancelSymbol the next alert starts again as a single.
     */
    @Test fun alertsOfOneSymbolStackIntoAnInboxWithSeverityColours() {
        notifier.postAlert(alert("AAPL", "AAPL +3%"), prefs)
        assertNull(lines(posted("AAPL")))
        assertEquals(0xFFF5A524.toInt(), posted("AAPL")!!.color)

        notifier.postAlert(alert("AAPL", "AAPL +5%", "critical"), prefs)
        notifier.postAlert(alert("MSFT", "MSFT -4%", "normal"), prefs)
        val stacked = posted("AAPL")!!
        assertEquals(listOf("AAPL +5%", "AAPL +3%"), lines(stacked))
        assertEquals(2, stacked.number)
        assertEquals(0xFFE15CF5.toInt(), stacked.color)
        assertEquals("critical_v1", stacked.channelId)
        assertEquals(0xFF45B8F5.toInt(), posted("MSFT")!!.color)
        assertNull(lines(posted("MSFT")))

        notifier.cancelSymbol("AAPL")
        assertNull(posted("AAPL"))
        notifier.postAlert(alert("AAPL", "AAPL +6%", "info"), prefs)
        assertNull(lines(posted("AAPL")))
        assertEquals(0xFF6B7480.toInt(), posted("AAPL")!!.color)
    }

    @Test fun neighbouringSymbolsKeepTheirOwnActionTargets() {
        // "AAPL" and "AAPN" hash two apart: their request codes must not meet.
        notifier.postAlert(alert("AAPL", "AAPL +3%"), prefs)
        notifier.postAlert(alert("AAPN", "AAPN +3%"), prefs)
        // Read after AAPN is posted, so a PendingIntent shared with AAPN would show here as the
        // wrong symbol.
        val chart = posted("AAPL")!!.actions.first { it.title == "Chart" }.actionIntent
        assertEquals("AAPL", shadowOf(chart).savedIntent.getStringExtra(Notifier.EXTRA_SYMBOL))
    }

    @Test fun quietHoursSilenceAllButAllowedCritical() {
        // Builds a window from now − 60 (written as +1380 mod 1440) to now + 60, so now is always
        // inside it even when it wraps midnight; at 00:30, for example, start is 1410 and end is
        // 90.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        val quiet = prefs.copy(quietEnabled = true, quietStartMin = (now + 1380) % 1440, quietEndMin = (now + 60) % 1440, criticalFullScreen = true)

        notifier.postAlert(alert("AAPL", "AAPL +3%"), quiet)
        // In quiet hours the high alert gets GROUP_ALERT_SUMMARY, so this child notification does
        // not sound. The critical alert keeps GROUP_ALERT_ALL and gets a full-screen intent while
        // critical alerts are allowed and criticalFullScreen is on.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, posted("AAPL")!!.groupAlertBehavior)
        notifier.postAlert(alert("HALT", "HALT halted", "critical"), quiet)
        assertEquals(Notification.GROUP_ALERT_ALL, posted("HALT")!!.groupAlertBehavior)
        assertNotNull(posted("HALT")!!.fullScreenIntent)

        notifier.postAlert(alert("HALT", "HALT halted", "critical"), quiet.copy(quietAllowCritical = false))
        // Once quietAllowCritical is off, critical alerts are silenced like the rest and get no
        // full-screen intent.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, posted("HALT")!!.groupAlertBehavior)
        assertNull(posted("HALT")!!.fullScreenIntent)

        // Outside quiet hours a critical alert alerts normally, and the default prefs attach no
        // full-screen intent.
        notifier.postAlert(alert("LOUD", "LOUD halted", "critical"), prefs)
        assertEquals(Notification.GROUP_ALERT_ALL, posted("LOUD")!!.groupAlertBehavior)
        assertNull(posted("LOUD")!!.fullScreenIntent)
    }

    /**
     * postAlert takes an explicit time here. Alerts at 0, 30, 61 and 62 s give no digest, since at
     * most three of them fall inside any one minute. The fifth, at 63 s, makes four within the
     * last 60 s (S1..S4; S0 is 63 s old), so the digest appears.
     */
    @Test fun digestAppearsFromTheFourthAlertInsideAMinute() {
        val t = 1_000_000L
        listOf(0L, 30_000L, 61_000L, 62_000L).forEachIndexed { i, dt ->
            notifier.postAlert(alert("S$i", "S$i up $i%"), prefs, t + dt)
        }
        assertNull(posted(Notifier.SUMMARY_TAG))

        notifier.postAlert(alert("S4", "S4 up 4%"), prefs, t + 63_000L)
        val digest = posted(Notifier.SUMMARY_TAG)!!
        assertEquals("4 alerts", digest.extras.getString(Notification.EXTRA_TITLE))
        // Newest first, and each line is the symbol plus the title text after the symbol, which
        // leaves two spaces between them.
        assertArrayEquals(arrayOf("S4  up 4%", "S3  up 3%", "S2  up 2%", "S1  up 1%"), lines(digest)!!.toTypedArray())
        assertEquals("info_v1", digest.channelId)
    }
}
