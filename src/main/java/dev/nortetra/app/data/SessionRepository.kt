package dev.nortetra.app.data

import dev.nortetra.app.data.api.ApiException
import dev.nortetra.app.data.api.Health
import dev.nortetra.app.data.api.LatencyStats
import dev.nortetra.app.data.api.NortetraApi
import dev.nortetra.app.data.prefs.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Sign-in, sign-out and reachability.
 */
class SessionRepository(
    private val api: NortetraApi,
    private val prefs: Prefs,
) {
    private val _health = MutableStateFlow<Health?>(null)
    val health: StateFlow<Health?> = _health

    private val _healthError = MutableStateFlow<String?>(null)
    val healthError: StateFlow<String?> = _healthError

    /** Latency statistics from the server, using the API's default window. */
    suspend fun latency(): LatencyStats = api.latency()

    /** Records the server endpoint, exchanges the password for a token, and stores it. */
    suspend fun signIn(server: String, password: String) {
        prefs.setServer(server)
        // The client reads the URL from prefs.state: wait until the saved value has reached it.
        prefs.state.first { it.serverUrl == server.trim().trimEnd('/') }
        val response = api.login(password)
        prefs.setToken(response.token, response.expiresAt)
    }

    /**
     * Best-effort unregister, then forget the token. The local session is always
     * wiped, even if the server is unreachable.
     */
    suspend fun signOut() {
        prefs.state.value.registeredToken?.let {
            // Any failure is swallowed so that sign-out still clears the local token.
            runCatching { api.unregisterDevice(it) }
        }
        prefs.setToken(null)
        prefs.resetLastSeq()
    }

    /**
     * Fetches the server health and caches the result. A 401 means the stored
     * token is no longer valid, so it is cleared.
     */
    suspend fun refreshHealth(): Health? = try {
        api.health().also {
            _health.value = it
            // A success clears any earlier error message.
            _healthError.value = null
        }
    } catch (e: ApiException) {
        // Only a 401 clears the token; other API errors keep the session.
        if (e.status == 401) prefs.setToken(null)
        _healthError.value = e.message
        null
    } catch (e: Exception) {
        // Any non-API failure, such as a network error, is reported as unreachable; _health keeps
        // its last successful value.
        _healthError.value = "Server unreachable"
        null
    }
}
