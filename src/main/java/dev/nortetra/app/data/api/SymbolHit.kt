/*
 * Serializable holder with one required string and three defaulted string properties.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * In kotlinx.serialization decoding, only s must be present; missing others take their defaults.
 */
@Serializable
data class SymbolHit(
    val s: String,
    val n: String = "",
    val x: String = "",
    val t: String = "stock",
)
