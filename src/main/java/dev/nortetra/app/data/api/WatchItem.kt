package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A watch-listed symbol with its details.
 *  [quote] is optional and null when absent. */
@Serializable
data class WatchItem(
    val symbol: String,
    val n: String = "",
    val position: Int = 0,
    val note: String = "",
    @SerialName("added_at") val addedAt: Long = 0,
    val quote: WatchQuote? = null,
)
