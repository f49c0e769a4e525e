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
public class RuleDao_Impl(
  __db: RoomDatabase,
) : RuleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRuleEntity: EntityInsertAdapter<RuleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRuleEntity = RuleEntityInsertAdapter()
  }

  public override suspend fun upsert(rule: RuleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRuleEntity.insert(_connection, rule)
  }

  public override suspend fun insertAll(list: List<RuleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRuleEntity.insert(_connection, list)
  }

  /**
   * Runs the interface's own replaceAll inside one transaction, so observers never see a
   * half-replaced list.
   */
  public override suspend fun replaceAll(list: List<RuleEntity>): Unit = performInTransactionSuspending(__db) {
    super@RuleDao_Impl.replaceAll(list)
  }

  public override fun observe(): Flow<List<RuleEntity>> {
    val _sql: String = "SELECT * FROM rules ORDER BY id"
    return createFlow(__db, false, arrayOf("rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfConditionsJson: Int = getColumnIndexOrThrow(_stmt, "conditionsJson")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfToneChannel: Int = getColumnIndexOrThrow(_stmt, "toneChannel")
        val _columnIndexOfCooldownS: Int = getColumnIndexOrThrow(_stmt, "cooldownS")
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfBuiltin: Int = getColumnIndexOrThrow(_stmt, "builtin")
        val _result: MutableList<RuleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuleEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpSymbol: String?
          if (_stmt.isNull(_columnIndexOfSymbol)) {
            _tmpSymbol = null
          } else {
            _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          }
          val _tmpConditionsJson: String
          _tmpConditionsJson = _stmt.getText(_columnIndexOfConditionsJson)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpToneChannel: String
          _tmpToneChannel = _stmt.getText(_columnIndexOfToneChannel)
          val _tmpCooldownS: Int
          _tmpCooldownS = _stmt.getLong(_columnIndexOfCooldownS).toInt()
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpEnabled: Boolean
          _tmpEnabled = _stmt.getLong(_columnIndexOfEnabled).toInt() != 0
          val _tmpBuiltin: String?
          if (_stmt.isNull(_columnIndexOfBuiltin)) {
            _tmpBuiltin = null
          } else {
            _tmpBuiltin = _stmt.getText(_columnIndexOfBuiltin)
          }
          _item = RuleEntity(_tmpId,_tmpName,_tmpScope,_tmpSymbol,_tmpConditionsJson,_tmpSeverity,_tmpToneChannel,_tmpCooldownS,_tmpSession,_tmpEnabled,_tmpBuiltin)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that is not present is a no-op.
   */
  public override suspend fun delete(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rules WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rules"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column maps to a text or integer type, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
