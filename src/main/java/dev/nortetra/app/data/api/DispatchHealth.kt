package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dispatch observability snapshot.
 */
@Serializable
data class DispatchHealth(
    // Milliseconds since the last dispatch heartbeat; null if unknown.
    @SerialName("heartbeat_age_ms") val heartbeatAgeMs: Long? = null,
    // Count of entries still pending dispatch at the moment of capture.
    val pending: Int = 0,
)
