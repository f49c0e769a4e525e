/*
 * Immutable login form snapshot: entered fields, in-flight flag and error text.
 */
package dev.nortetra.app.ui.login

data class LoginState(
    val server: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val error: String? = null,
)
