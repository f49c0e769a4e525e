/*
 * Models a health report decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A key absent from the JSON takes its default: state becomes "stale", replay false, and the lists
 * empty, while the nullable numbers stay null.
 */
@Serializable
data class MdHealth(
    val provider: String? = null,
    val state: String = "stale",
    val detail: String = "",
    @SerialName("heartbeat_at") val heartbeatAt: Long? = null,
    @SerialName("heartbeat_age_ms") val heartbeatAgeMs: Long? = null,
    @SerialName("last_bar_ts") val lastBarTs: Long? = null,
    val universe: Int? = null,
    val replay: Boolean = false,
    @SerialName("decide_ms_p95") val decideMsP95: Double? = null,
    val sources: List<SourceStatus> = emptyList(),
    val events: List<JsonObject> = emptyList(),
)
