package dev.nortetra.app.ui.login

object LoginLogic {

    /** Pure HTTP→copy mapping.
     *  `server` names the configured address so "can't reach" tells you what's unreachable. */
    fun errorMessage(status: Int, detail: String, server: String): String = when (status) {
        401 -> "Wrong password"
        // A 429 shows the server's own detail text; a blank detail falls back to the generic copy.
        429 -> detail.ifBlank { "Rate limited" }
        else -> "Can't reach $server"
    }

    /** Fields present and not mid-request. */
    fun canSubmit(server: String, password: String, busy: Boolean): Boolean =
        !busy && server.isNotBlank() && password.isNotBlank()

    /**
     * Not an HTTP status, so errorMessage gives the can't-reach copy for it.
     */
    const val STATUS_NETWORK = -1
}
