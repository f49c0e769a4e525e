/*
 * Status record decoded from JSON; every field has a default, so absent keys decode without error.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FcmHealth(
    val configured: Boolean = false,
    val devices: Int = 0,
    @SerialName("last_sent_at") val lastSentAt: Long? = null,
    @SerialName("last_error") val lastError: String? = null,
)
