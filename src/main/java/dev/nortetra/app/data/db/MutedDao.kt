/*
 * Room queries over the muted table, where a symbol counts as muted only while its until time is
 * strictly later than the given now.
 */
package dev.nortetra.app.data.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface MutedDao {
    @Query("SELECT symbol FROM muted WHERE `until` > :now")
    suspend fun activeMutes(now: Long): List<String>

    @Query("SELECT EXISTS(SELECT 1 FROM muted WHERE symbol = :symbol AND `until` > :now)")
    suspend fun isMuted(symbol: String, now: Long): Boolean

    /**
     * Muting an already muted symbol replaces its earlier until.
     */
    @Query("INSERT OR REPLACE INTO muted (symbol, `until`) VALUES (:symbol, :until)")
    suspend fun mute(symbol: String, until: Long)

    @Query("DELETE FROM muted WHERE `until` <= :now")
    suspend fun purge(now: Long)
}
