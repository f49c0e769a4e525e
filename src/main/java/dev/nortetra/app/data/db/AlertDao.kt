package dev.nortetra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AlertDao {

    // ── History observation ────────────────────────────────────────────────
    // Two queries cover the filter combinations: one with a severity IN()
    // list and one without.

    @Query(
        "SELECT * FROM alerts " +
        "WHERE (:ruleId IS NULL OR rule_id = :ruleId) " +
        "AND (:sinceTs IS NULL OR ts >= :sinceTs) " +
        "ORDER BY ts DESC LIMIT :limit"
    )
    /**
     * A null ruleId or sinceTs turns that filter off.
     */
    fun observeFilteredAnySeverity(
        ruleId: Int?, sinceTs: Long?, limit: Int,
    ): Flow<List<AlertEntity>>

    @Query(
        "SELECT * FROM alerts WHERE severity IN (:severities) " +
        "AND (:ruleId IS NULL OR rule_id = :ruleId) " +
        "AND (:sinceTs IS NULL OR ts >= :sinceTs) " +
        "ORDER BY ts DESC LIMIT :limit"
    )
    fun observeFilteredBySeverity(
        severities: List<String>, ruleId: Int?, sinceTs: Long?, limit: Int,
    ): Flow<List<AlertEntity>>

    // ── Filtered observation ──────────────────────────────────────────────

    fun observeFiltered(
        severities: List<String>,
        ruleId: Int?,
        sinceTs: Long?,
        limit: Int,
    ): Flow<List<AlertEntity>> =
        // An empty IN list would match nothing — fall back to the no-severity-filter
        // query when no severity is selected.
        if (severities.isEmpty())
            observeFilteredAnySeverity(ruleId, sinceTs, limit)
        else
            observeFilteredBySeverity(severities, ruleId, sinceTs, limit)

    @Query("SELECT * FROM alerts WHERE symbol = :symbol ORDER BY ts DESC LIMIT :limit")
    fun observeForSymbol(symbol: String, limit: Int): Flow<List<AlertEntity>>

    @Query("SELECT * FROM alerts ORDER BY ts DESC LIMIT :limit")
    fun observeAll(limit: Int): Flow<List<AlertEntity>>

    // ── Server sync ───────────────────────────────────────────────────────

    @Query("SELECT MAX(seq) FROM alerts")
    suspend fun maxSeq(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(alert: AlertEntity)

    /** Stores server alerts, merging each into the existing local row when there is one. */
    suspend fun upsertFromServer(alerts: List<AlertEntity>) {
        for (alert in alerts) {
            // REPLACE deletes and reinserts the whole row, so an existing local row is merged with
            // the server copy first rather than overwritten directly.
            val existing = findById(alert.id)
            val merged = existing?.withServer(alert) ?: alert
            insertOrReplace(merged)
        }
    }

    /**
     * Caches an alert received via push.  Skips if already present.
     *
     * If the row already exists but has no [AlertEntity.receivedAt] while the
     * pushed alert has one, fills it in.
     */
    suspend fun insertFromPush(entity: AlertEntity) {
        val existing = findById(entity.id)
        when {
            existing == null     -> insertOrReplace(entity)
            // updateReceivedAt also checks received_at IS NULL in SQL, so an existing value is
            // never overwritten.
            existing.receivedAt == null && entity.receivedAt != null ->
                updateReceivedAt(entity.id, entity.receivedAt)
            else -> { /* already has receivedAt or the push carries none */ }
        }
    }

    // ── Latency reporting ─────────────────────────────────────────────────

    @Query(
        "SELECT * FROM alerts " +
        "WHERE ts_ms IS NOT NULL AND processed_ts_ms IS NULL " +
        "AND received_at IS NULL AND server_id IS NOT NULL " +
        "LIMIT :limit"
    )
    /**
     * Only rows with a server_id that are neither received nor processed qualify; with no ORDER
     * BY, which rows fill the limit is unspecified.
     */
    suspend fun pendingReceipts(limit: Int): List<AlertEntity>

    @Query("SELECT * FROM alerts WHERE processed_ts_ms IS NOT NULL AND reported=0")
    suspend fun pendingAcks(): List<AlertEntity>

    /**
     * An empty id list updates no rows.
     */
    @Query("UPDATE alerts SET reported=1 WHERE id IN (:ids)")
    suspend fun markReported(ids: List<String>)

    @Query("UPDATE alerts SET ack_pending=0 WHERE id IN (:ids)")
    suspend fun clearAckPending(ids: List<String>)

    // ── Local timestamps ──────────────────────────────────────────────────
    // Guards in the SQL ensure we never overwrite a value that is already set.

    @Query("SELECT * FROM alerts WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): AlertEntity?

    @Query("UPDATE alerts SET received_at = :receivedAt WHERE id = :id AND received_at IS NULL")
    suspend fun updateReceivedAt(id: String, receivedAt: Long?)

    // ── Ack lifecycle ─────────────────────────────────────────────────────

    @Query(
        "UPDATE alerts SET sound_played=1, processed_ts_ms=:at, " +
        "ack_ts_ms=:at, ack_latency_ms=:at-ts_ms, ack_pending=1 " +
        "WHERE id=:id AND sound_played=0"
    )
    /**
     * One-shot: the sound_played=0 guard leaves the first ack's timestamps untouched on repeat
     * calls. Latency is at minus ts_ms, e.g. ts_ms 1000 and at 1350 give 350; a NULL ts_ms gives a
     * NULL latency.
     */
    suspend fun markAcked(id: String, at: Long)

    /**
     * Strictly older: a row whose ts equals the cutoff is kept, whether acked or not.
     */
    @Query("DELETE FROM alerts WHERE ts < :ts")
    suspend fun deleteOlderThan(ts: Long)

    @Query("SELECT COUNT(*) FROM alerts WHERE sound_played = 0")
    fun unackedCount(): Flow<Int>
}
