/*
 * Serializable record pairing an id with a Long receivedAt, which JSON reads and writes under the
 * key received_at.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Receipt(
    val id: String,
    @SerialName("received_at") val receivedAt: Long,
)
