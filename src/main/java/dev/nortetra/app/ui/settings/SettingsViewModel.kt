/*
 * Backs the settings screen: one StateFlow merges stored preferences, the session's health and
 * health error, and a local holder for latency and update-check results, while each setter
 * launches a coroutine in the ViewModel scope to write through the graph or its prefs. Writes
 * never touch state directly; they reach the UI only when the preference or session flows emit
 * again. Latency and update checks share one pattern: set a busy flag and clear the error
 * synchronously, then record either the result or a message. Health is polled on a loop while the
 * ViewModel lives.
 */
package dev.nortetra.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import dev.nortetra.app.data.prefs.ThemeMode
import dev.nortetra.app.data.prefs.ToneChoice
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SettingsViewModel(private val graph: AppGraph) : ViewModel() {

    // Fields the combined state can't pull from prefs or the session: latency stats
    // and the update check.
    private val extra = MutableStateFlow(SettingsExtra())

    /**
     * Upstream flows are collected only while someone observes, and for 5 seconds after the last
     * observer leaves; until the first combined emission, the initial value carries just the
     * current server URL and every other field keeps SettingsState's defaults.
     */
    val state: StateFlow<SettingsState> =
        combine(graph.prefs.flow, graph.session.health, graph.session.healthError, extra) { prefs, health, healthErr, extras ->
            SettingsState(
                serverUrl = prefs.serverUrl,
                signedIn = prefs.signedIn,
                tones = prefs.tones,
                channelVersions = prefs.channelVersions,
                criticalBypassDnd = prefs.criticalBypassDnd,
                criticalFullScreen = prefs.criticalFullScreen,
                quietEnabled = prefs.quietEnabled,
                quietStartMin = prefs.quietStartMin,
                quietEndMin = prefs.quietEndMin,
                quietAllowCritical = prefs.quietAllowCritical,
                theme = prefs.theme,
                oled = prefs.oled,
                ibkrTemplate = prefs.ibkrTemplate,
                latency = extras.latency,
                latencyBusy = extras.latencyBusy,
                latencyError = extras.latencyError,
                health = health,
                healthError = healthErr,
                release = extras.release,
                checkingUpdate = extras.checkingUpdate,
                updateError = extras.updateError,
            )
        }.stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5_000),
            SettingsState(serverUrl = graph.prefs.state.value.serverUrl),
        )

    init {
        // Re-poll the server's health right away and then every 10 seconds.
        viewModelScope.launch {
            // The loop runs until viewModelScope is cancelled when the ViewModel is cleared,
            // whether or not the screen is observing state.
            while (isActive) {
                graph.session.refreshHealth()
                delay(10_000)
            }
        }
        refreshLatency() // fetch latency stats up front
    }

    /** Re-poll health and latency. */
    fun refresh() {
        // A single extra health poll; the timed loop from init keeps running alongside it.
        viewModelScope.launch { graph.session.refreshHealth() }
        refreshLatency()
    }

    /** Pull fresh latency stats from the server. */
    fun refreshLatency() {
        // Set before launching so the busy flag shows at once; the previous latency stats are not
        // cleared, so a failed refresh leaves the last good numbers visible beside the error.
        extra.update { it.copy(latencyBusy = true, latencyError = null) }
        viewModelScope.launch {
            try {
                val stats = graph.session.latency()
                extra.update { it.copy(latency = stats, latencyBusy = false) }
            } catch (e: ApiException) {
                extra.update { it.copy(latencyBusy = false, latencyError = e.message) }
            } catch (e: Exception) {
                // Any failure other than ApiException is shown with this fixed text instead of its
                // own message.
                extra.update { it.copy(latencyBusy = false, latencyError = "Server unreachable") }
            }
        }
    }

    /** Re-point the app at a different server. */
    fun setServerUrl(url: String) {
        viewModelScope.launch { graph.prefs.setServer(url) }
    }

    /** Sign out of the session. */
    fun signOut() {
        viewModelScope.launch { graph.session.signOut() }
    }

    /**
     * Goes through the graph, like setCriticalBypassDnd, while the other preference setters call
     * prefs directly.
     */
    fun setTone(channel: String, tone: ToneChoice) {
        viewModelScope.launch {
            graph.setTone(channel, tone)
        }
    }

    /** This build's default tone for [channel]. */
    fun defaultTone(channel: String): ToneChoice = graph.defaultTone(channel)

    fun setCriticalBypassDnd(v: Boolean) {
        viewModelScope.launch {
            graph.setCriticalBypassDnd(v)
        }
    }

    fun setCriticalFullScreen(v: Boolean) {
        viewModelScope.launch {
            graph.prefs.setCriticalFullScreen(v)
        }
    }

    fun setQuietEnabled(v: Boolean) = updateQuiet(enabled = v)
    fun setQuietStart(minuteOfDay: Int) = updateQuiet(startMin = minuteOfDay)
    fun setQuietEnd(minuteOfDay: Int) = updateQuiet(endMin = minuteOfDay)
    fun setQuietAllowCritical(v: Boolean) = updateQuiet(allowCritical = v)

    /**
     * Each null argument means keep the stored value, so one field changes while the others are
     * rewritten as they were; for example setQuietStart(1320) becomes setQuiet(current enabled,
     * 1320, current end, current allowCritical).
     */
    private fun updateQuiet(
        enabled: Boolean? = null,
        startMin: Int? = null,
        endMin: Int? = null,
        allowCritical: Boolean? = null,
    ) {
        // The stored values are read synchronously from the prefs' current state, before the
        // coroutine starts.
        val p = graph.prefs.state.value
        viewModelScope.launch {
            graph.prefs.setQuiet(
                enabled ?: p.quietEnabled,
                startMin ?: p.quietStartMin,
                endMin ?: p.quietEndMin,
                allowCritical ?: p.quietAllowCritical,
            )
        }
    }

    fun setTheme(mode: ThemeMode) {
        viewModelScope.launch { graph.prefs.setTheme(mode) }
    }

    fun setOled(v: Boolean) {
        viewModelScope.launch { graph.prefs.setOled(v) }
    }

    // --- ask the server for the latest release ---
    fun checkForUpdate() {
        // Same busy-then-result pattern as refreshLatency; a failed check keeps any release found
        // earlier.
        extra.update { it.copy(checkingUpdate = true, updateError = null) }
        viewModelScope.launch {
            try {
                val rel = graph.api.latestRelease()
                extra.update { it.copy(release = rel, checkingUpdate = false) }
            } catch (e: ApiException) {
                extra.update { it.copy(checkingUpdate = false, updateError = e.message) }
            } catch (e: Exception) {
                extra.update { it.copy(checkingUpdate = false, updateError = "Server unreachable") }
            }
        }
    }

    /**
     * Stores the template as given; nothing is checked here.
     */
    fun setIbkrTemplate(t: String) {
        viewModelScope.launch { graph.prefs.setIbkrTemplate(t) }
    }
}
