package dev.nortetra.app

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import dev.nortetra.app.data.prefs.AppPrefs
import dev.nortetra.app.data.prefs.CHANNELS
import dev.nortetra.app.data.prefs.dataStore
import dev.nortetra.app.data.prefs.ToneChoice
import dev.nortetra.app.push.Tones
import dev.nortetra.app.push.channelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    private val app: NortetraApplication get() = ApplicationProvider.getApplicationContext()
    private val graph get() = app.appGraph
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun ids() = nm.notificationChannels.map { it.id }
    private lateinit var before: AppPrefs
    /** runBlocking on the main thread, bounded so a stuck DataStore fails the test instead of hanging the run. */
    private fun <T> blocking(block: suspend CoroutineScope.() -> T) = runBlocking { withTimeout(20_000, block) }

    @Before fun channelsCreated() = blocking {
        before = graph.prefs.flow.first()
        while (ids().size < CHANNELS.size) delay(20)
    }

    // The prefs DataStore outlives this test's app: clear it for the next test.
    @After fun clearPrefs() {
        blocking { app.dataStore.edit { it.clear() } }
        graph.scope.cancel()
    }

    @Test fun setToneRecreatesOnlyThatChannelAboveEveryVersionOnTheDevice() = blocking {
        val v = before.channelVersion("high")
        graph.setTone("high", ToneChoice.Bundled("tone_alt_bell"))
        assertEquals(v + 1, graph.prefs.flow.first().channelVersion("high"))
        assertNull(nm.getNotificationChannel(channelId("high", v)))
        assertEquals(Tones.uri(app, "tone_alt_bell"), nm.getNotificationChannel(channelId("high", v + 1)).sound)
        assertTrue(channelId("critical", before.channelVersion("critical")) in ids())

        nm.createNotificationChannel(NotificationChannel(channelId("high", v + 5), "High alerts", NotificationManager.IMPORTANCE_HIGH))
        graph.setTone("high", ToneChoice.Silent)
        assertEquals(listOf(channelId("high", v + 6)), ids().filter { it.startsWith("high_") })
        assertNull(nm.getNotificationChannel(channelId("high", v + 6)).sound)
        assertEquals(CHANNELS.size, ids().size)
    }

    @Test fun bypassDndRecreatesTheCriticalChannelAlone() = blocking {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        val v = before.channelVersion("critical")
        graph.setCriticalBypassDnd(true)
        assertTrue(graph.prefs.flow.first().criticalBypassDnd)
        assertNull(nm.getNotificationChannel(channelId("critical", v)))
        assertTrue(nm.getNotificationChannel(channelId("critical", v + 1)).canBypassDnd())
        assertTrue(channelId("high", before.channelVersion("high")) in ids())

        graph.setCriticalBypassDnd(false)
        assertEquals(false, nm.getNotificationChannel(channelId("critical", v + 2)).canBypassDnd())
    }
}
