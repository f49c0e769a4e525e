/*
 * Holds one symbol's details as a record that kotlinx.serialization can encode and decode.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only s is required; when decoding, any other field missing from the input takes its default,
 * such as t becoming stock.
 */
@Serializable
data class SymbolDetail(
    val s: String,
    val n: String = "",
    val x: String = "",
    val t: String = "stock",
    val etf: Boolean = false,
    val conid: Long? = null,
    val quote: Quote? = null,
    val stats: SymbolStats = SymbolStats(),
    val halt: HaltInfo? = null,
    val watchlisted: Boolean = false,
)
