package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/** Median and 95th percentile of one latency stage, in milliseconds. */
@Serializable
data class Pctl(
    val p50: Long,
    val p95: Long,
)
