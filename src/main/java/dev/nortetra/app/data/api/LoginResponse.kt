/*
 * Decodes a login reply into a token string and a numeric expiry, keyed expires_at.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    @SerialName("expires_at") val expiresAt: Long,
)
