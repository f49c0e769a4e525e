/*
 * Serializable wrapper holding a list of symbol strings in order.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WatchOrder(val symbols: List<String>)
