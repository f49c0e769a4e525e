/*
 * Serializable login payload holding a single password field and nothing else.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val password: String)
