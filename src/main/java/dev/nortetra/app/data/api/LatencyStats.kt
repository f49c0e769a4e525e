/*
 * Serializable latency summary whose defaults let a payload missing any key still decode.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LatencyStats(
    val hours: Int = 24,
    val n: Int = 0,
    val received: Int = 0,
    val total: Pctl? = null,
    val stages: LatencyStages = LatencyStages(),
)
