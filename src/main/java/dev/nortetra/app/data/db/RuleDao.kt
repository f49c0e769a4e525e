/*
 * Reads and writes the rules table: observe streams every row ordered by id, single rows are
 * upserted or deleted by id, and replaceAll swaps the whole set.
 */
package dev.nortetra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface RuleDao {
    @Query("SELECT * FROM rules ORDER BY id")
    fun observe(): Flow<List<RuleEntity>>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: RuleEntity)
    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun delete(id: Int)
    @Query("DELETE FROM rules")
    suspend fun clear()
    @Insert
    suspend fun insertAll(list: List<RuleEntity>)
    /**
     * Clear and insert commit together, so an insert failure leaves the old rows in place; an
     * empty list just empties the table.
     */
    @Transaction
    suspend fun replaceAll(list: List<RuleEntity>) { clear(); if (list.isNotEmpty()) insertAll(list) }
}
