/*
 * Holds a window label, an optional timestamp and four MoverRow lists for serialization.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload that omits any key still decodes.
 */
@Serializable
data class Movers(
    val window: String = "5m",
    val ts: Long? = null,
    val gainers: List<MoverRow> = emptyList(),
    val losers: List<MoverRow> = emptyList(),
    val volume: List<MoverRow> = emptyList(),
    val halts: List<MoverRow> = emptyList(),
)
