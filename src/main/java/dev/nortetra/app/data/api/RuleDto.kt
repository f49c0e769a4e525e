package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// ── Rules ────────────────────────────────────────────────────────────────────

/**
 * Rule row: id, builtin, name, scope, symbol, conditions,
 * severity, cooldown_s, session, enabled, tone_channel.
 */
@Serializable
data class RuleDto(
    val id: Int? = null,
    val name: String,
    val scope: String,
    val symbol: String? = null,
    val conditions: JsonElement,
    val severity: String,
    @SerialName("tone_channel") val toneChannel: String? = null,
    @SerialName("cooldown_s") val cooldownS: Int = 900,
    val session: List<String> = listOf("rth"),
    val enabled: Boolean = true,
    val builtin: String? = null,
)
