/*
 * Holds optional per-symbol market statistics read from JSON, and every field defaults to null, so
 * keys that are missing still decode.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName fixes the JSON key, so renaming a Kotlin property leaves the wire format
 * unchanged.
 */
@Serializable
data class SymbolStats(
    @SerialName("avg_vol_20d")        val avgVol20d: Double? = null,
    @SerialName("avg_dollar_vol_20d") val avgDollarVol20d: Double? = null,
    @SerialName("atr_14")             val atr14: Double? = null,
    @SerialName("rel_vol_5m")         val relVol5m: Double? = null,
    @SerialName("rel_vol_day")        val relVolDay: Double? = null,
    @SerialName("pct_1m")             val pct1m: Double? = null,
    @SerialName("pct_5m")             val pct5m: Double? = null,
    @SerialName("pct_15m")            val pct15m: Double? = null
)
