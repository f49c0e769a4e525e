/*
 * Models one alert as kotlinx.serialization JSON, with SerialName mapping snake_case keys such as
 * rule_id and sent_at to camelCase properties.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails if id, symbol, severity, channel or title is missing; other absent keys take
 * their defaults, so sourceTs and triggeredAt become 0, while seq and the other nullable fields
 * become null.
 */
@Serializable
data class AlertDto(
  val id: String,
  val seq: Long? = null,
  @SerialName("rule_id") val ruleId: Int? = null,
  val rule: String = "",
  val symbol: String,
  val severity: String,
  val channel: String,
  val title: String,
  val body: String = "",
  val escalation: Boolean = false,
  val metrics: JsonObject? = null,
  @SerialName("source_ts") val sourceTs: Long = 0,
  @SerialName("triggered_at") val triggeredAt: Long = 0,
  @SerialName("sent_at") val sentAt: Long? = null,
  @SerialName("received_at") val receivedAt: Long? = null,
  @SerialName("acked_at") val ackedAt: Long? = null,
)
