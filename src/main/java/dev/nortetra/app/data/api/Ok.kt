/*
 * Serializable acknowledgement with a single flag.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * An absent ok key decodes as true.
 */
@Serializable
data class Ok(
    val ok: Boolean = true,
)
