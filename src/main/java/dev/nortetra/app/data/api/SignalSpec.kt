package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * One signal of the rule catalog. An empty [windows] marks the signal window-free; a missing
 * label or empty ops list makes the editor fall back to its own.
 */
@Serializable
data class SignalSpec(
    val key: String,
    val label: String? = null,
    val windows: List<String> = emptyList(),
    val ops: List<String> = emptyList(),
)
