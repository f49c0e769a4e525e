package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply from the server after an ack. */
@Serializable
data class AckResponse(
    val ok: Boolean = true,
    @SerialName("acked_at") val ackedAt: Long? = null,
)
