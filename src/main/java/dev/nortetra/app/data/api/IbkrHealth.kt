/*
 * Decodes a status record whose fields all have defaults, so missing keys yield transport "none",
 * state "off" and paper true.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IbkrHealth(
    val transport: String = "none",
    val state: String = "off",
    val detail: String = "",
    @SerialName("checked_at") val checkedAt: Long = 0,
    val paper: Boolean = true,
)
