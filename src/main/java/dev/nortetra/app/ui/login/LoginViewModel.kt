/*
 * Keeps login form state in a StateFlow; the setters clear any error, and signIn marks the state
 * busy, calls the session on the ViewModel scope, then clears busy and maps any failure to a
 * message through LoginLogic.
 */
package dev.nortetra.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.nortetra.app.AppGraph
import dev.nortetra.app.data.api.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(private val graph: AppGraph) : ViewModel() {

    private val _state = MutableStateFlow(
        LoginState(server = graph.prefs.state.value.serverUrl),
    )
    val state: StateFlow<LoginState> = _state.asStateFlow()

    fun setServer(value: String) = _state.update { it.copy(server = value, error = null) }
    fun setPassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun signIn() {
        // Read once, so the launched call uses these values even if the fields change meanwhile.
        val snapshot = _state.value
        // Returns silently while busy, so a second tap cannot start a duplicate sign-in.
        if (!LoginLogic.canSubmit(snapshot.server, snapshot.password, snapshot.busy)) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                graph.session.signIn(snapshot.server.trim(), snapshot.password)
                _state.update { it.copy(busy = false) }
            } catch (e: ApiException) {
                _state.update {
                    it.copy(busy = false, error = LoginLogic.errorMessage(e.status, e.message.orEmpty(), snapshot.server))
                }
            } catch (e: Exception) {
                // Non-API failures reuse the network status, giving "Can't reach" with the server
                // as typed.
                _state.update {
                    it.copy(busy = false, error = LoginLogic.errorMessage(LoginLogic.STATUS_NETWORK, "", snapshot.server))
                }
            }
        }
    }
}
