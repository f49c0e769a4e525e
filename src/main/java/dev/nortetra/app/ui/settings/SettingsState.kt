/*
 * Holds one immutable snapshot of what the settings screen shows: server and sign-in, per-key
 * tones and channel versions, critical-alert and quiet-hour options, theme, and the results of
 * health, latency and update checks. Each check pairs a result that stays null until loaded with
 * an error message, and latency and update checks add a busy flag.
 */
package dev.nortetra.app.ui.settings

import dev.nortetra.app.data.api.AppRelease
import dev.nortetra.app.data.api.Health
import dev.nortetra.app.data.api.LatencyStats
import dev.nortetra.app.data.prefs.ThemeMode
import dev.nortetra.app.data.prefs.ToneChoice

/**
 * Quiet hours are stored as minute counts: the default start is 22 * 60 = 1320 and the default end
 * is 7 * 60 = 420, so by default the start is later than the end.
 */
data class SettingsState(
    val serverUrl: String = "",
    val signedIn: Boolean = false,
    val tones: Map<String, ToneChoice> = emptyMap(),
    val channelVersions: Map<String, Int> = emptyMap(),
    val criticalBypassDnd: Boolean = false,
    val criticalFullScreen: Boolean = false,
    val quietEnabled: Boolean = false,
    val quietStartMin: Int = 22 * 60,
    val quietEndMin: Int = 7 * 60,
    val quietAllowCritical: Boolean = true,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val oled: Boolean = false,
    val ibkrTemplate: String = "",
    val health: Health? = null,
    val healthError: String? = null,
    val latency: LatencyStats? = null,
    val latencyBusy: Boolean = false,
    val latencyError: String? = null,
    val release: AppRelease? = null,
    val checkingUpdate: Boolean = false,
    val updateError: String? = null,
)
