package dev.nortetra.app.data.prefs

/** The five notification channel names, most urgent first; per-channel prefs are keyed by them. */
val CHANNELS: List<String> = listOf("critical", "high", "normal", "info", "system")

data class AppPrefs(
    val serverUrl: String = "https://server.example",
    val token: String? = null,
    val tokenExpiresAt: Long = 0,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val oled: Boolean = false,
    val quietEnabled: Boolean = false,
    val quietStartMin: Int = 22 * 60,
    val quietEndMin: Int = 7 * 60,
    val quietAllowCritical: Boolean = true,
    val criticalBypassDnd: Boolean = false,
    val criticalFullScreen: Boolean = false,
    val channelVersions: Map<String, Int> = emptyMap(),
    val tones: Map<String, ToneChoice> = emptyMap(),
    val lastSeq: Long = 0,
    val ibkrTemplate: String = "",
    /** Last FCM token string seen. */
    val fcmToken: String? = null,
    /** FCM token value registered with the server. */
    val registeredToken: String? = null,
) {
    /**
     * A token with tokenExpiresAt of 0 never expires. Otherwise it counts only until that
     * epoch-millisecond time has passed.
     */
    val signedIn: Boolean get() = token != null &&
        (tokenExpiresAt == 0L || tokenExpiresAt > System.currentTimeMillis())

    /**
     * Channels with no recorded version count as version 1.
     */
    fun channelVersion(ch: String): Int = channelVersions[ch] ?: 1
}
