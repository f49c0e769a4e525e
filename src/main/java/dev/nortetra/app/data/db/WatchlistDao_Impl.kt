/*
 * Implements WatchlistDao over a RoomDatabase for the watchlist table. Each write prepares its SQL
 * on a connection lent by performSuspending, binds arguments by position, steps once and closes
 * the statement. insertAll goes through a reusable insert-or-replace adapter. replaceAll and
 * setPositions run the interface's own bodies inside one transaction. observe returns a Flow that
 * re-runs the position-ordered select whenever the watchlist table changes.
 */
package dev.nortetra.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("Unused", "ConvertSecondaryConstructorToPrimary", "NAME_SHADOWING",
    "LocalVariableName", "RedundantSuppression")
public class WatchlistDao_Impl(
  __db: RoomDatabase,
) : WatchlistDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertAll; the column list in its SQL must stay in the same
   * order as the bind indices 1 to 9.
   */
  private val __insertAdapterOfWatchlistEntity: EntityInsertAdapter<WatchlistEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWatchlistEntity = object : EntityInsertAdapter<WatchlistEntity>() {
      // OR REPLACE means inserting a symbol that already exists replaces that row instead of
      // failing, so inserting the same symbol twice leaves one row holding the second values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `watchlist` (`symbol`,`name`,`position`,`note`,`addedAt`,`price`,`chgPct`,`relVol`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Nullable quote fields bind an explicit SQL NULL, because the binder has no overload that
      // accepts a null Double.
      protected override fun bind(statement: SQLiteStatement, entity: WatchlistEntity) {
        statement.bindText(1, entity.symbol)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.note)
        statement.bindLong(5, entity.addedAt)
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpPrice)
        }
        val _tmpChgPct: Double? = entity.chgPct
        if (_tmpChgPct == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpChgPct)
        }
        val _tmpRelVol: Double? = entity.relVol
        if (_tmpRelVol == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpRelVol)
        }
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  /**
   * The flags mark the work as a write run inside a transaction, so the whole list commits
   * together; an empty list writes nothing.
   */
  public override suspend fun insertAll(list: List<WatchlistEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatchlistEntity.insert(_connection, list)
  }

  /**
   * Wraps WatchlistDao's own implementation in one transaction, so its steps commit or roll back
   * together and observers see only the final state.
   */
  public override suspend fun replaceAll(list: List<WatchlistEntity>): Unit = performInTransactionSuspending(__db) {
    super@WatchlistDao_Impl.replaceAll(list)
  }

  /**
   * Same transactional wrapping as replaceAll, so a reorder touching many rows is applied as one
   * change.
   */
  public override suspend fun setPositions(symbolsInOrder: List<String>): Unit = performInTransactionSuspending(__db) {
    super@WatchlistDao_Impl.setPositions(symbolsInOrder)
  }

  public override fun observe(): Flow<List<WatchlistEntity>> {
    // Rows sharing a position come back in an order SQL does not fix.
    val _sql: String = "SELECT * FROM watchlist ORDER BY position ASC"
    // Registers interest in the watchlist table; each committed write to it re-runs this block and
    // emits a fresh list.
    return createFlow(__db, false, arrayOf("watchlist")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name, so the column order of SELECT * does not matter, but a
        // missing column throws.
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfChgPct: Int = getColumnIndexOrThrow(_stmt, "chgPct")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WatchlistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchlistEntity
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPosition: Int
          // Stored as a 64-bit integer and narrowed to the entity's Int field.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpChgPct: Double?
          if (_stmt.isNull(_columnIndexOfChgPct)) {
            _tmpChgPct = null
          } else {
            _tmpChgPct = _stmt.getDouble(_columnIndexOfChgPct)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = WatchlistEntity(_tmpSymbol,_tmpName,_tmpPosition,_tmpNote,_tmpAddedAt,_tmpPrice,_tmpChgPct,_tmpRelVol,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a read throws, so the statement is always released.
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row; an active observe flow then emits an empty list.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM watchlist"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the quote fields and updatedAt, leaving name, note, position and addedAt as they
   * were; a symbol with no row matches nothing and inserts nothing.
   */
  public override suspend fun updateQuote(
    symbol: String,
    price: Double?,
    chgPct: Double?,
    relVol: Double?,
    at: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE watchlist SET price = ?, chgPct = ?, relVol = ?, updatedAt = ? WHERE symbol = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (price == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, price)
      }
      _argIndex = 2
      if (chgPct == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, chgPct)
      }
      _argIndex = 3
      if (relVol == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindDouble(_argIndex, relVol)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, at)
      _argIndex = 5
      _stmt.bindText(_argIndex, symbol)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(symbol: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM watchlist WHERE symbol = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, symbol)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No other row is shifted, so two symbols can end up with the same position.
   */
  public override suspend fun updatePosition(symbol: String, position: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE watchlist SET position = ? WHERE symbol = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, position.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, symbol)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String, Long, Int or Double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
