package dev.nortetra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchlistDao {
    @Query("SELECT * FROM watchlist ORDER BY position ASC")
    fun observe(): Flow<List<WatchlistEntity>>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<WatchlistEntity>)
    @Query("DELETE FROM watchlist")
    suspend fun clear()
    @Query("UPDATE watchlist SET price = :price, chgPct = :chgPct, relVol = :relVol, updatedAt = :at WHERE symbol = :symbol")
    suspend fun updateQuote(symbol: String, price: Double?, chgPct: Double?, relVol: Double?, at: Long)
    @Query("DELETE FROM watchlist WHERE symbol = :symbol")
    suspend fun delete(symbol: String)
    @Query("UPDATE watchlist SET position = :position WHERE symbol = :symbol")
    suspend fun updatePosition(symbol: String, position: Int)
    @Transaction
    suspend fun replaceAll(list: List<WatchlistEntity>) { clear(); if (list.isNotEmpty()) insertAll(list) }
    /** Each symbol's position becomes its index in [symbolsInOrder]. */
    @Transaction
    suspend fun setPositions(symbolsInOrder: List<String>) {
        symbolsInOrder.forEachIndexed { i, symbol -> updatePosition(symbol, i) }
    }
}
