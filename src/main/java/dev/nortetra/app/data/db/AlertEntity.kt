/*
 * Defines the Room row for the alerts table. It pairs alert content from the server with receipt
 * and acknowledgement state tracked on the device. sparkPoints turns the stored comma-separated
 * spark text into numbers. withServer merges a fresh server copy into the existing row without
 * losing local receipt or pending-ack state.
 */
package dev.nortetra.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached alert plus locally-derived receipt/ack state.
 * Optional numeric fields are null where a rule/metric does not apply.
 */
@Entity(tableName = "alerts")
data class AlertEntity(
    @PrimaryKey val id: String,
    val seq: Long?,
    val symbol: String,
    @ColumnInfo(name = "rule_id") val ruleId: Int?,
    val rule: String,
    val severity: String,
    val channel: String,
    val title: String,
    val body: String,
    val escalation: Boolean,
    val price: Double?,
    val pct: Double?,
    val window: String?,
    @ColumnInfo(name = "rel_vol") val relVol: Double?,
    val spark: String,
    @ColumnInfo(name = "metrics_json") val metricsJson: String,
    @ColumnInfo(name = "source_ts") val sourceTs: Long,
    @ColumnInfo(name = "triggered_at") val triggeredAt: Long,
    @ColumnInfo(name = "sent_at") val sentAt: Long?,
    @ColumnInfo(name = "received_at") val receivedAt: Long?,
    /** Receipt already reported. */
    @ColumnInfo(name = "receipt_reported") val receiptReported: Boolean = false,
    @ColumnInfo(name = "acked_at") val ackedAt: Long?,
    /** Local ack not yet reported. */
    @ColumnInfo(name = "ack_pending") val ackPending: Boolean = false,
    /** Test/demo item. */
    @ColumnInfo(name = "test") val test: Boolean = false,
) {
    /**
     * Blank text gives an empty list, and tokens that do not parse are dropped rather than
     * failing, so "1.5, x,2" yields [1.5, 2.0].
     */
    fun sparkPoints(): List<Double> =
        if (spark.isBlank()) emptyList() else spark.split(",").mapNotNull { it.trim().toDoubleOrNull() }

    /** Server-authoritative refresh, preserving locally-observed receipt and ack state. */
    fun withServer(server: AlertEntity): AlertEntity {
        val localReceivedAt = receivedAt
        val localAckedAt = ackedAt
        // Every field comes from server except these four. A local receipt time wins, and its
        // reported flag comes with it. A pending local ack keeps its own time until it is
        // reported, so a local ackedAt of 500 with ackPending true survives a server ackedAt of
        // null.
        return server.copy(
            receivedAt = localReceivedAt ?: server.receivedAt,
            receiptReported = if (localReceivedAt != null) receiptReported else server.receiptReported,
            ackedAt = if (ackPending) localAckedAt else server.ackedAt,
            ackPending = if (ackPending) true else server.ackPending,
        )
    }
}
