/*
 * Serializable quote where p is required, while chg_pct and rv may be missing from input and then
 * default to null.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchQuote(
    val p: Double,
    @SerialName("chg_pct") val chgPct: Double? = null,
    val rv: Double? = null,
)
