/*
 * Describes one price quote that kotlinx.serialization can decode and encode.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only p must be present, because any missing key takes its default, and prevClose and chgPct read
 * the snake_case keys prev_close and chg_pct.
 */
@Serializable
data class Quote(
    val p: Double,
    val src: String = "trade",
    val ts: Long = 0,
    val bid: Double? = null,
    val ask: Double? = null,
    @SerialName("prev_close") val prevClose: Double? = null,
    val o: Double? = null,
    val h: Double? = null,
    val l: Double? = null,
    val v: Double? = null,
    val chg: Double? = null,
    @SerialName("chg_pct") val chgPct: Double? = null,
)
