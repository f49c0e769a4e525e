package dev.nortetra.app.data

import dev.nortetra.app.data.api.AlertDto
import dev.nortetra.app.data.db.AlertEntity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Pure DTO → entity mapping for alerts.
 */

private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
/**
 * Only JSON strings count, so a numeric value under the key gives null.
 */
private fun JsonObject.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Primary move %: the window's move, else gap, else the 5m move, else the day change. */
internal fun primaryPct(metrics: JsonObject?): Double? {
    if (metrics == null) return null
    val window = metrics.str("window")
    // With window "15m" this reads pct_move_15m; if that is absent or not numeric, the lookup
    // falls through to gap.
    if (window != null) metrics.num("pct_move_$window")?.let { return it }
    metrics.num("gap")?.let { return it }
    metrics.num("pct_move_5m")?.let { return it }
    return metrics.num("day_change")
}

/**
 * Non-numeric spark entries are dropped. receiptReported is true exactly when receivedAt is set. test
 * depends only on whether the test key is present, not on its value.
 */
fun AlertDto.toEntity(): AlertEntity = AlertEntity(
    id = id,
    seq = seq,
    symbol = symbol,
    ruleId = ruleId,
    rule = rule,
    severity = severity,
    channel = channel,
    title = title,
    body = body,
    escalation = escalation,
    price = metrics?.num("price"),
    pct = primaryPct(metrics),
    window = metrics?.str("window"),
    relVol = metrics?.num("rel_volume"),
    spark = (metrics?.get("spark") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }?.joinToString(",") ?: "",
    metricsJson = metrics?.toString() ?: "{}",
    sourceTs = sourceTs,
    triggeredAt = triggeredAt,
    sentAt = sentAt,
    receivedAt = receivedAt,
    receiptReported = receivedAt != null,
    ackedAt = ackedAt,
    test = metrics?.containsKey("test") == true,
)

/** Maps a push's flattened string data to an entity; null without an id or symbol. */
fun fcmToEntity(data: Map<String, String>, receivedAtServerClock: Long): AlertEntity? {
    // Unlike the DTO mapping, receivedAt is always set and receiptReported is false. A missing or
    // unparsable triggered_at becomes 0.
    val id = data["id"] ?: return null
    val symbol = data["symbol"] ?: return null
    return AlertEntity(
        id = id,
        seq = data["seq"]?.toLongOrNull(),
        symbol = symbol,
        ruleId = data["rule_id"]?.toIntOrNull(),
        rule = data["rule"].orEmpty(),
        severity = data["severity"] ?: "normal",
        channel = data["channel"] ?: "normal",
        title = data["title"].orEmpty(),
        body = data["body"].orEmpty(),
        escalation = data["escalation"] == "1",
        price = data["price"]?.toDoubleOrNull(),
        pct = data["pct"]?.toDoubleOrNull(),
        window = data["window"]?.takeIf(String::isNotBlank),
        relVol = null,
        spark = data["spark"] ?: "",
        metricsJson = "{}",
        sourceTs = data["triggered_at"]?.toLongOrNull() ?: 0,
        // The trigger moment doubles as the source time.
        triggeredAt = data["triggered_at"]?.toLongOrNull() ?: 0,
        sentAt = data["sent_at"]?.toLongOrNull(),
        receivedAt = receivedAtServerClock,
        receiptReported = false,
        ackedAt = null,
        test = data["test"] == "1",
    )
}

/** Whether [nowMin] falls in the quiet window; a start after the end wraps past midnight. */
fun inQuietHours(enabled: Boolean, startMin: Int, endMin: Int, nowMin: Int): Boolean {
    // Equal start and end means an empty window. The end is exclusive. With start 1320 and end
    // 420, nowMin 1410 is quiet and 420 is not.
    if (!enabled || startMin == endMin) return false
    if (startMin < endMin) return startMin <= nowMin && nowMin < endMin
    return nowMin >= startMin || nowMin < endMin
}
