/*
 * Implements the muted-symbol queries directly against the SQLite driver. Each method prepares one
 * statement inside performSuspending, binds parameters by 1-based position, steps it and closes it
 * in a finally block. The two reads pass the flags true then false, and the two writes pass the
 * reverse. All four methods share the one database held in __db.
 */
package dev.nortetra.app.data.db

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
    "ArrayInDataClass",
    "EnumEntryName",
    "RemoveRedundantQualifierName",
    "UNCHECKED_CAST",
)
class MutedDao_Impl(
    __db: RoomDatabase,
) : MutedDao {
    private val __db: RoomDatabase

    init {
        this.__db = __db
    }

    /**
     * Reads column 0 of each row until step returns false, so no active mutes gives an empty list.
     */
    override suspend fun activeMutes(now: Long): List<String> {
        val _sql: String = "SELECT symbol FROM muted WHERE `until` > ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, now)
                buildList {
                    while (_stmt.step()) {
                        val _item: String
                        _item = _stmt.getText(0)
                        add(_item)
                    }
                }
            } finally {
                // Closing here releases the statement even when binding or stepping throws.
                _stmt.close()
            }
        }
    }

    /**
     * EXISTS yields one row holding 0 or 1, which is read as a long and compared with zero; a
     * missing row also counts as not muted.
     */
    override suspend fun isMuted(symbol: String, now: Long): Boolean {
        val _sql: String =
            "SELECT EXISTS(SELECT 1 FROM muted WHERE symbol = ? AND `until` > ?)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, symbol)
                _argIndex = 2
                _stmt.bindLong(_argIndex, now)
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One step runs the insert; because symbol is the primary key, OR REPLACE overwrites an
     * existing row instead of adding a duplicate.
     */
    override suspend fun mute(symbol: String, until: Long) {
        val _sql: String = "INSERT OR REPLACE INTO muted (symbol, `until`) VALUES (?, ?)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, symbol)
                _argIndex = 2
                _stmt.bindLong(_argIndex, until)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes rows whose until is at or before now, the exact complement of the reads' until > now
     * filter. A mute ending exactly at now is therefore both inactive and purged.
     */
    override suspend fun purge(now: Long) {
        val _sql: String = "DELETE FROM muted WHERE `until` <= ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, now)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    companion object {
        /**
         * No type converters are required by this DAO.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
