package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One operational-state report for a content source. */
@Serializable
data class SourceStatus(
    /** Source id. */
    val source: String,
    /** Coarse state of the source. */
    val state: String,
    /** Timestamp of the report; 0 when not given. */
    val at: Long = 0L,
    /** Human reason or short technical hint. */
    val detail: String = "",
    /** Optional machine-readable fields. */
    val metrics: JsonObject? = null,
)
