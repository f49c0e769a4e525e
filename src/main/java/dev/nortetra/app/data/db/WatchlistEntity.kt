/*
 * One watchlist row keyed by symbol; position sets display order, and the three quote fields may
 * be null.
 */
package dev.nortetra.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watchlist")
data class WatchlistEntity(
    @PrimaryKey val symbol: String,
    val name: String,
    val position: Int,
    val note: String,
    val addedAt: Long,
    val price: Double?,
    val chgPct: Double?,
    val relVol: Double?,
    val updatedAt: Long,
)
