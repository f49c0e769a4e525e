/*
 * Halt record decoded from JSON; reason and halted_at are required, while resumed_at defaults to
 * null.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HaltInfo(
    val reason: String,
    @SerialName("halted_at") val haltedAt: Long,
    @SerialName("resumed_at") val resumedAt: Long? = null,
)
