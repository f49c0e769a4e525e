/*
 * Turns one preferences DataStore into immutable AppPrefs snapshots and writes single settings
 * back to it. Each emission of flow rebuilds AppPrefs and fills defaults for absent keys. state
 * keeps the latest snapshot hot in the given scope, reading AppPrefs() until the first load
 * arrives. Each setter is one suspending edit transaction, so grouped writes such as quiet hours,
 * token clearing, and tone plus version land together. Per-channel keys are built from the channel
 * name.
 */
package dev.nortetra.app.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The app-wide preferences file, one DataStore per process. */
internal val Context.dataStore by preferencesDataStore(name = "nortetra_prefs")

/**
 * Typed wrapper over the app-wide [androidx.datastore.preferences.core.Preferences]
 * DataStore.
 */
class Prefs(
    private val context: Context,
    scope: CoroutineScope,
) {

    // The key strings are the persisted names, so renaming one leaves existing values stored under
    // the old name where they are no longer read.
    private object Keys {
        val server: Preferences.Key<String> = stringPreferencesKey("server_url")
        val token: Preferences.Key<String> = stringPreferencesKey("token")
        val tokenExp: Preferences.Key<Long> = longPreferencesKey("token_expires_at")
        val theme: Preferences.Key<String> = stringPreferencesKey("theme")
        val oled: Preferences.Key<Boolean> = booleanPreferencesKey("oled")
        val quietOn: Preferences.Key<Boolean> = booleanPreferencesKey("quiet_enabled")
        val quietStart: Preferences.Key<Int> = intPreferencesKey("quiet_start")
        val quietEnd: Preferences.Key<Int> = intPreferencesKey("quiet_end")
        val quietCrit: Preferences.Key<Boolean> = booleanPreferencesKey("quiet_allow_critical")
        val dnd: Preferences.Key<Boolean> = booleanPreferencesKey("critical_bypass_dnd")
        val fullScreen: Preferences.Key<Boolean> = booleanPreferencesKey("critical_full_screen")
        val lastSeq: Preferences.Key<Long> = longPreferencesKey("last_seq")
        val ibkr: Preferences.Key<String> = stringPreferencesKey("ibkr_template")
        val fcm: Preferences.Key<String> = stringPreferencesKey("fcm_token")
        val fcmReg: Preferences.Key<String> = stringPreferencesKey("fcm_registered")

        /**
         * Channel keys embed the raw channel string, so channel "a" maps to "channel_v_a" and
         * "tone_a". Only channels in CHANNELS are ever read back.
         */
        fun chV(ch: String): Preferences.Key<Int> = intPreferencesKey("channel_v_$ch")
        fun tone(ch: String): Preferences.Key<String> = stringPreferencesKey("tone_$ch")
    }

    // Absent keys take defaults here. The quiet window defaults to 1320 to 420 minutes, which is
    // 22:00 to 07:00 and crosses midnight. channelVersions has an entry for every channel in
    // CHANNELS, defaulting to 1. tones leaves out any channel whose stored string
    // ToneChoice.decode maps to null.
    val flow: Flow<AppPrefs> = context.dataStore.data.map { p ->
        AppPrefs(
            serverUrl = p[Keys.server] ?: "https://server.example",
            token = p[Keys.token],
            tokenExpiresAt = p[Keys.tokenExp] ?: 0L,
            theme = runCatching {
                // An unknown stored name makes valueOf throw, and runCatching turns that into
                // SYSTEM instead of failing the whole flow.
                ThemeMode.valueOf(p[Keys.theme] ?: ThemeMode.SYSTEM.name)
            }.getOrDefault(ThemeMode.SYSTEM),
            oled = p[Keys.oled] ?: false,
            quietEnabled = p[Keys.quietOn] ?: false,
            quietStartMin = p[Keys.quietStart] ?: 1320,
            quietEndMin = p[Keys.quietEnd] ?: 420,
            quietAllowCritical = p[Keys.quietCrit] ?: true,
            criticalBypassDnd = p[Keys.dnd] ?: false,
            criticalFullScreen = p[Keys.fullScreen] ?: false,
            channelVersions = CHANNELS.associateWith { p[Keys.chV(it)] ?: 1 },
            tones = CHANNELS.mapNotNull { ch ->
                ToneChoice.decode(p[Keys.tone(ch)])?.let { ch to it }
            }.toMap(),
            lastSeq = p[Keys.lastSeq] ?: 0L,
            ibkrTemplate = p[Keys.ibkr] ?: "",
            fcmToken = p[Keys.fcm],
            registeredToken = p[Keys.fcmReg],
        )
    }

    /** Hot snapshot of [flow], started eagerly, for reading current values without suspending. */
    val state: StateFlow<AppPrefs> = flow.stateIn(scope, SharingStarted.Eagerly, AppPrefs())

    // The URL is trimmed of surrounding whitespace, then of every trailing slash, so " host/api//
    // " is stored as "host/api".
    suspend fun setServer(url: String) = context.dataStore.edit {
        it[Keys.server] = url.trim().trimEnd('/')
    }

    suspend fun setToken(token: String?, expiresAt: Long = 0L) = context.dataStore.edit { p ->
        if (token == null) {
            // Clearing the token also drops its expiry and the registered FCM token, all in one
            // edit. After this, registeredToken reads null.
            p.remove(Keys.token)
            p.remove(Keys.tokenExp)
            p.remove(Keys.fcmReg)
        } else {
            p[Keys.token] = token
            // expiresAt defaults to 0L, the same value flow reads when the key is absent, so
            // omitting it looks like no stored expiry.
            p[Keys.tokenExp] = expiresAt
        }
    }

    suspend fun setTheme(t: ThemeMode) = context.dataStore.edit { it[Keys.theme] = t.name }
    suspend fun setOled(v: Boolean) = context.dataStore.edit { it[Keys.oled] = v }

    // All four values are written in one edit, so observers never see a partly updated window. No
    // check is made that startMin differs from endMin.
    suspend fun setQuiet(enabled: Boolean, startMin: Int, endMin: Int, allowCritical: Boolean) =
        context.dataStore.edit {
            it[Keys.quietOn] = enabled
            it[Keys.quietStart] = startMin
            it[Keys.quietEnd] = endMin
            it[Keys.quietCrit] = allowCritical
        }

    suspend fun setCriticalBypassDnd(v: Boolean) = context.dataStore.edit { it[Keys.dnd] = v }
    suspend fun setCriticalFullScreen(v: Boolean) = context.dataStore.edit { it[Keys.fullScreen] = v }

    /** Monotonic: only ever moves forward. */
    suspend fun setLastSeq(seq: Long) = context.dataStore.edit { p ->
        if ((p[Keys.lastSeq] ?: 0L) < seq) p[Keys.lastSeq] = seq
    }

    // After removal, lastSeq reads 0, so setLastSeq accepts any positive sequence again.
    suspend fun resetLastSeq() = context.dataStore.edit { it.remove(Keys.lastSeq) }

    suspend fun setIbkrTemplate(t: String) = context.dataStore.edit { it[Keys.ibkr] = t }
    suspend fun setFcmToken(t: String) = context.dataStore.edit { it[Keys.fcm] = t }
    // Passing null removes the key, so registeredToken reads null, the same state that
    // setToken(null) leaves.
    suspend fun setRegisteredToken(t: String?) = context.dataStore.edit { p ->
        if (t == null) p.remove(Keys.fcmReg) else p[Keys.fcmReg] = t
    }

    /** Writes the new tone and bumps the local version mirror in a single edit. */
    suspend fun setTone(channel: String, tone: ToneChoice, newVersion: Int) =
        context.dataStore.edit { p ->
            p[Keys.tone(channel)] = tone.encode()
            // The version is stored exactly as passed and is not incremented from the stored
            // value, so the caller supplies the bumped number.
            p[Keys.chV(channel)] = newVersion
        }

    /** Sets the local version mirror for a channel. */
    suspend fun setChannelVersion(channel: String, v: Int) =
        context.dataStore.edit { it[Keys.chV(channel)] = v }
}
