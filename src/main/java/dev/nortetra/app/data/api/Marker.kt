package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * A timestamped marker of a given [kind], with an optional [id], [severity]
 * and [text].
 */
@Serializable
data class Marker(
    val t: Long,
    val kind: String,
    val id: String? = null,
    val severity: String? = null,
    val text: String = "",
)
