/*
 * Holds one serializable page of alerts, with two optional Long values for further paging.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing next_before or next_since keys decode as null.
 */
@Serializable
data class AlertPage(
    val alerts: List<AlertDto>,
    @SerialName("next_before") val nextBefore: Long? = null,
    @SerialName("next_since") val nextSince: Long? = null,
)
