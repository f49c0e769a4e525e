/*
 * Decoded JSON holding bars as lists of numbers; a missing markers key decodes as an empty list.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BarsResponse(
    val s: String,
    val tf: String,
    val bars: List<List<Double>>,
    val markers: List<Marker> = emptyList(),
)
