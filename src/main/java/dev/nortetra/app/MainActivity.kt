package dev.nortetra.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import dev.nortetra.app.push.Notifier
import dev.nortetra.app.ui.nav.NortetraRoot
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Single activity hosting Compose. Deep-link intents set AppGraph.pendingRoute. The activity also
 * owns the stream's foreground lifecycle: the socket connects on start and disconnects on stop, and
 * while started a ticker refreshes session health every 10s and, every sixth tick, syncs alerts and
 * the watchlist.
 */
class MainActivity : ComponentActivity() {
    private val graph: AppGraph get() = (application as NortetraApplication).appGraph
    private var foreground: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, ahead of any content being set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The intent is handled before setContent, so a deep link's route is already set when the
        // UI is first composed.
        handle(intent)
        setContent { NortetraRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * Unknown actions, a null intent and an OPEN_SYMBOL without a symbol extra all leave
     * pendingRoute unchanged.
     */
    private fun handle(intent: Intent?) {
        when (intent?.action) {
            Notifier.ACTION_OPEN_SYMBOL -> intent?.getStringExtra(Notifier.EXTRA_SYMBOL)?.let { graph.pendingRoute.value = "symbol/$it" }
            Notifier.ACTION_OPEN_HEALTH -> graph.pendingRoute.value = "settings"
        }
    }

    override fun onStart() {
        super.onStart()
        graph.socket.start()
        foreground = lifecycleScope.launch {
            // Every onStart begins at tick 0, and tick only advances while signed in, so alerts
            // and the watchlist sync on the first signed-in pass.
            var tick = 0
            while (isActive) {
                if (graph.prefs.state.value.signedIn) {
                    graph.session.refreshHealth()
                    if (tick % 6 == 0) { // ~every 60s; failures swallowed
                        runCatching { graph.alerts.sync() }
                        runCatching { graph.watchlist.refresh() }
                    }
                    tick++
                }
                delay(10_000)
            }
        }
    }

    override fun onStop() {
        // The ticker is cancelled here, and each onStart launches a fresh one, so only one loop
        // runs at a time.
        foreground?.cancel()
        graph.socket.stop()
        super.onStop()
    }
}
