/*
 * Carries a symbol and a note for kotlinx serialization.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * Note defaults to empty, so input without it still decodes.
 */
@Serializable
data class WatchAdd(val symbol: String, val note: String = "")
