/*
 * Stores and reads alert records in the `alerts` table through Room, mapping each AlertEntity to
 * 24 columns and back. Writes go through one reusable insert adapter or single UPDATE/DELETE
 * statements, each run as a write inside a transaction. Reads come in two shapes: Flow queries
 * that rerun and emit a fresh list whenever `alerts` changes, and suspend one-shot reads. Every
 * read prepares its SQL, binds arguments by 1-based index, looks up column indexes by name, and
 * then walks the rows. Integer columns become booleans through a non-zero test, and SQL NULL
 * becomes Kotlin null before the AlertEntity constructor is called with positional arguments.
 * Receipt and acknowledgement state moves only through column updates: updateReceivedAt and
 * markReported decide what pendingReceipts returns, and markAcked and clearAckPending decide what
 * pendingAcks returns and what unackedCount counts.
 */
package dev.nortetra.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-backed AlertDao tied to one RoomDatabase for its whole lifetime. Besides that handle, its
 * only state is the insert adapter built in init. The suppression hides the unchecked-cast and
 * local-variable-naming warnings that the underscore-prefixed locals in every method would
 * otherwise raise.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class AlertDao_Impl(
  `__db`: RoomDatabase,
) : AlertDao {
  /**
   * The database handle that every method passes to performSuspending, createFlow or
   * performInTransactionSuspending. It is set once in init from the constructor argument of the
   * same name, and the `this.` prefix is what tells the property apart from that argument.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused on every insertOrReplace call. It holds the INSERT text and the
   * mapping from AlertEntity properties to its 24 placeholders, so inserts do not rebuild the SQL
   * or the binding logic.
   */
  private val __insertAdapterOfAlertEntity: EntityInsertAdapter<AlertEntity>
  /**
   * Both properties are assigned here, before any DAO method can be called, so the adapter is
   * ready as soon as the constructor returns.
   */
  init {
    this.__db = `__db`
    // createQuery and bind must stay in step: placeholder n in the INSERT text receives whatever
    // bind puts at index n. Adding, removing or reordering a column means editing the column list,
    // the placeholder count and the bind indexes together, or values land in the wrong columns.
    this.__insertAdapterOfAlertEntity = object : EntityInsertAdapter<AlertEntity>() {
      // INSERT OR REPLACE deletes any stored row that clashes with the new one on a primary or
      // unique key, then writes the new row. Every column therefore takes the incoming entity's
      // value, including receivedAt, receiptReported, ackedAt and ackPending; none of the stored
      // state is kept.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `alerts` (`id`,`seq`,`symbol`,`ruleId`,`rule`,`severity`,`channel`,`title`,`body`,`escalation`,`price`,`pct`,`window`,`relVol`,`spark`,`metricsJson`,`sourceTs`,`triggeredAt`,`sentAt`,`receivedAt`,`receiptReported`,`ackedAt`,`ackPending`,`test`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each property to its 1-based index in the INSERT column order. Non-null properties
      // are bound directly. Nullable ones check for null first and use bindNull, so an absent
      // value is stored as SQL NULL and not as 0 or an empty string.
      protected override fun bind(statement: SQLiteStatement, entity: AlertEntity) {
        // bindText takes a non-null String, so id, symbol, rule, severity, channel, title, body,
        // spark and metricsJson are always stored as text. Only the nullable properties go through
        // the null branches.
        statement.bindText(1, entity.id)
        val _tmpSeq: Long? = entity.seq
        if (_tmpSeq == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpSeq)
        }
        statement.bindText(3, entity.symbol)
        // ruleId is an Int widened to Long for binding. The readers narrow it back with toInt, so
        // any value written here comes back unchanged.
        val _tmpRuleId: Int? = entity.ruleId
        if (_tmpRuleId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRuleId.toLong())
        }
        statement.bindText(5, entity.rule)
        statement.bindText(6, entity.severity)
        statement.bindText(7, entity.channel)
        statement.bindText(8, entity.title)
        statement.bindText(9, entity.body)
        // Booleans are stored as integers, 1 for true and 0 for false. The readers treat any
        // non-zero integer as true, so escalation, receiptReported, ackPending and test round-trip
        // exactly when written through this adapter.
        val _tmp: Int = if (entity.escalation) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        // price, pct and relVol are stored as REAL or NULL. The readers call isNull before
        // getDouble, so a missing price stays null and never turns into 0.0.
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpPrice)
        }
        val _tmpPct: Double? = entity.pct
        if (_tmpPct == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpPct)
        }
        val _tmpWindow: String? = entity.window
        if (_tmpWindow == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpWindow)
        }
        val _tmpRelVol: Double? = entity.relVol
        if (_tmpRelVol == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpRelVol)
        }
        statement.bindText(15, entity.spark)
        statement.bindText(16, entity.metricsJson)
        // sourceTs and triggeredAt are non-null Longs and are always bound. triggeredAt is the
        // column the observe queries sort and filter on, and the one deleteOlderThan compares
        // against.
        statement.bindLong(17, entity.sourceTs)
        statement.bindLong(18, entity.triggeredAt)
        val _tmpSentAt: Long? = entity.sentAt
        if (_tmpSentAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpSentAt)
        }
        val _tmpReceivedAt: Long? = entity.receivedAt
        if (_tmpReceivedAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpReceivedAt)
        }
        // receiptReported is written from the entity as it stands. pendingReceipts only returns
        // rows where this column is 0, so inserting an entity with it set to true keeps that row
        // out of pendingReceipts.
        val _tmp_1: Int = if (entity.receiptReported) 1 else 0
        statement.bindLong(21, _tmp_1.toLong())
        val _tmpAckedAt: Long? = entity.ackedAt
        if (_tmpAckedAt == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpAckedAt)
        }
        // ackPending is written from the entity. pendingAcks selects rows where the stored value
        // is exactly 1.
        val _tmp_2: Int = if (entity.ackPending) 1 else 0
        statement.bindLong(23, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.test) 1 else 0
        statement.bindLong(24, _tmp_3.toLong())
      }
    }
  }

  /**
   * The arguments false and true to performSuspending mark this as a write that runs inside a
   * transaction. An exception from binding or from the insert is raised to the caller of this
   * suspend function, and nothing is written.
   */
  public override suspend fun insertOrReplace(alert: AlertEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlertEntity.insert(_connection, alert)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun upsertFromServer(alerts: List<AlertEntity>): Unit = performInTransactionSuspending(__db, {
    // Because the inherited body runs inside the transaction opened here, an exception anywhere in
    // it rolls back every write it has made so far, and the exception still reaches the caller.
    super@AlertDao_Impl.upsertFromServer(alerts)
  })

  /**
   * insertFromPush's inherited body gets the same all-or-nothing treatment: if it fails partway,
   * none of its changes to `alerts` are kept.
   */
  public override suspend fun insertFromPush(entity: AlertEntity): Unit = performInTransactionSuspending(__db, {
    super@AlertDao_Impl.insertFromPush(entity)
  })

  /**
   * Emits the newest alerts first, capped at limit rows. With triggeredAt values 5, 9 and 7 and
   * limit 2, the emitted list holds the rows at 9 and then 7.
   */
  public override fun observeAll(limit: Int): Flow<List<AlertEntity>> {
    val _sql: String = "SELECT * FROM alerts ORDER BY triggeredAt DESC LIMIT ?"
    // createFlow reruns this block and emits a new list each time the `alerts` table is
    // invalidated. Any insert, update or delete on the table causes a fresh emission, even if it
    // touches a row outside the current limit. The false argument means the query does not run
    // inside a transaction.
    return createFlow(__db, false, arrayOf("alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, column lookup or row mapping
      // throws, so a failed run does not leave the native statement open.
      try {
        var _argIndex: Int = 1
        // SQLite treats a negative LIMIT as no limit, so a limit of -1 emits every alert and a
        // limit of 0 always emits an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column indexes are found by name once per run, not once per row. getColumnIndexOrThrow
        // throws if the SELECT * result has no column with that name, so a renamed table column
        // without matching lookups fails on the first emission.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        // Rows are appended in the order step returns them, which the ORDER BY sets to descending
        // triggeredAt. Alerts with equal triggeredAt have no defined order relative to each other.
        val _result: MutableList<AlertEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, so an empty result
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: AlertEntity
          val _tmpId: String
          // id is read with getText and no null check, because the entity takes a non-null String
          // for it.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            // ruleId comes back as a Long and is narrowed with toInt. Values written by the
            // adapter started as Int, so the narrowing loses nothing for them.
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          // The stored integer is compared with 0: 1 reads as true, 0 as false, and any other
          // non-zero integer also reads as true.
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          // The arguments are positional and follow the order of the AlertEntity constructor
          // parameters. If two parameters of the same type, such as title and body, swapped places
          // in that constructor, this call would still compile but the two values would be
          // silently exchanged.
          _item = AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
          _result.add(_item)
        }
        // The finished list is the value the flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Produces the same row shape and ordering as observeAll, plus two optional filters, one on
   * ruleId and one on triggeredAt. Severity is not constrained.
   */
  public override fun observeFilteredAnySeverity(
    ruleId: Int?,
    sinceTs: Long?,
    limit: Int,
  ): Flow<List<AlertEntity>> {
    // Each optional filter has the form "? IS NULL OR column test ?" with the same value bound to
    // both placeholders. A null argument makes the first test true and switches the filter off; a
    // non-null argument leaves the comparison in charge. Example: ruleId 7, sinceTs null and limit
    // 50 bind 7, 7, NULL, NULL, 50, which emits up to 50 rule-7 alerts from any time. trimMargin
    // removes the margin bars; the blank lines and indentation that remain are just whitespace to
    // SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM alerts
        |        WHERE (? IS NULL OR ruleId = ?)
        |          AND (? IS NULL OR triggeredAt >= ?)
        |        ORDER BY triggeredAt DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Indexes 1 and 2 both take ruleId, 3 and 4 both take sinceTs, and 5 takes limit, matching
        // the order of the placeholders in the SQL text. Reordering the WHERE clauses means
        // renumbering these binds. A null ruleId matches every row, including rows whose ruleId
        // column is NULL. A non-null ruleId never matches a NULL ruleId column, because NULL = 7
        // is not true.
        if (ruleId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, ruleId.toLong())
        }
        _argIndex = 2
        if (ruleId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, ruleId.toLong())
        }
        _argIndex = 3
        // sinceTs is an inclusive lower bound: with sinceTs 1000, a row triggered at 1000 is kept
        // and one triggered at 999 is dropped.
        if (sinceTs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sinceTs)
        }
        _argIndex = 4
        if (sinceTs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sinceTs)
        }
        _argIndex = 5
        // limit is bound last, at index 5, and follows the same negative and zero rules as in
        // observeAll.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Same name-based lookup as in observeAll. The order of these lookups has no effect; only
        // the names must exist in the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        val _result: MutableList<AlertEntity> = mutableListOf()
        // Row decoding is identical to observeAll, including the isNull checks and the non-zero
        // boolean test.
        while (_stmt.step()) {
          val _item: AlertEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          _item = AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds a severity whitelist to the same rule and time filters. The SQL has to be assembled at
   * call time because the number of IN placeholders depends on severities.size.
   */
  public override fun observeFilteredBySeverity(
    severities: List<String>,
    ruleId: Int?,
    sinceTs: Long?,
    limit: Int,
  ): Flow<List<AlertEntity>> {
    // The text is built once per call, and that same string is prepared again on every rerun of
    // the returned flow.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT * FROM alerts")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE severity IN (")
    // _inputSize sets both the number of IN placeholders and the shift applied to every later bind
    // index, so the two always agree.
    val _inputSize: Int = severities.size
    // appendPlaceholders writes _inputSize comma-separated question marks, for example "?,?,?" for
    // three severities. With an empty list the clause becomes "IN ()". SQLite accepts that and
    // treats it as false, so the flow emits only empty lists whatever the other filters are.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND (")
    // The ruleId and time filters are appended piece by piece, but the resulting text has the same
    // "? IS NULL OR ..." shape and the same null rules as observeFilteredAnySeverity.
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR ruleId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" IS NULL OR triggeredAt >= ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY triggeredAt DESC")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    // The assembled SQL keeps its embedded newlines and indentation, which SQLite treats as
    // whitespace.
    val _sql: String = _stringBuilder.toString()
    // The block captures _sql, severities, ruleId, sinceTs and limit, so every rerun uses the same
    // arguments. Changing a filter takes a new call and a new collector.
    return createFlow(__db, false, arrayOf("alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Severities are bound as text to indexes 1 through _inputSize, in list order. A duplicate
        // entry uses its own placeholder, but IN only tests membership, so matching rows still
        // appear once.
        for (_item: String in severities) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The fixed parameters are shifted past the severity placeholders. With severities
        // ["a","b"], the severities take 1 and 2, ruleId takes 3 and 4, sinceTs takes 5 and 6, and
        // limit takes 7.
        _argIndex = 1 + _inputSize
        if (ruleId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, ruleId.toLong())
        }
        _argIndex = 2 + _inputSize
        if (ruleId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, ruleId.toLong())
        }
        _argIndex = 3 + _inputSize
        if (sinceTs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sinceTs)
        }
        _argIndex = 4 + _inputSize
        if (sinceTs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sinceTs)
        }
        _argIndex = 5 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        val _result: MutableList<AlertEntity> = mutableListOf()
        // The row variable is called _item_1 because _item is already the loop variable over
        // severities. The decoding that follows is the same as in the other list queries.
        while (_stmt.step()) {
          val _item_1: AlertEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          _item_1 = AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest alerts for one symbol first, capped at limit rows, and reruns on every change
   * to `alerts` like the other flows.
   */
  public override fun observeForSymbol(symbol: String, limit: Int): Flow<List<AlertEntity>> {
    val _sql: String = "SELECT * FROM alerts WHERE symbol = ? ORDER BY triggeredAt DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The symbol is compared with "=", not LIKE, so characters such as % or _ in it match only
        // themselves.
        _stmt.bindText(_argIndex, symbol)
        _argIndex = 2
        // limit sits at index 2, after the symbol. A negative value lifts the cap and 0 yields
        // empty emissions.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        val _result: MutableList<AlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlertEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          _item = AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest stored seq once, without observing later changes.
   */
  public override suspend fun maxSeq(): Long? {
    val _sql: String = "SELECT MAX(seq) FROM alerts"
    // The arguments true and false mark a read-only run outside a transaction. The answer can go
    // stale as soon as another write commits.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a single alert by id. It returns null when no row matches.
   */
  public override suspend fun findById(id: String): AlertEntity? {
    val _sql: String = "SELECT * FROM alerts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // id is bound as text and compared with "=", so the match is on the exact stored string.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        val _result: AlertEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          _result =
              AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit alerts that have a receipt time but have not yet been reported.
   */
  public override suspend fun pendingReceipts(limit: Int): List<AlertEntity> {
    // A row joins this set once updateReceivedAt stores a non-null time while receiptReported is
    // 0. It leaves when markReported sets receiptReported to 1, or when updateReceivedAt stores
    // null again. There is no ORDER BY, so when more rows qualify than limit allows, which ones
    // come back is not defined.
    val _sql: String = "SELECT * FROM alerts WHERE receivedAt IS NOT NULL AND receiptReported = 0 LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same LIMIT rules apply: -1 returns every pending row and 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        val _result: MutableList<AlertEntity> = mutableListOf()
        // The result is a plain list built in one pass. It is empty when nothing is pending and is
        // never null.
        while (_stmt.step()) {
          val _item: AlertEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          _item = AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose ackPending is exactly 1, with no limit and no defined order. markAcked
   * sets that flag, clearAckPending resets it to 0, and insertOrReplace writes whatever the entity
   * holds. A stored value of 2 would read as true in the returned entity, but this query would not
   * select that row.
   */
  public override suspend fun pendingAcks(): List<AlertEntity> {
    val _sql: String = "SELECT * FROM alerts WHERE ackPending = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No parameters are bound here, so column lookup starts straight after prepare.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfRule: Int = getColumnIndexOrThrow(_stmt, "rule")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfEscalation: Int = getColumnIndexOrThrow(_stmt, "escalation")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPct: Int = getColumnIndexOrThrow(_stmt, "pct")
        val _columnIndexOfWindow: Int = getColumnIndexOrThrow(_stmt, "window")
        val _columnIndexOfRelVol: Int = getColumnIndexOrThrow(_stmt, "relVol")
        val _columnIndexOfSpark: Int = getColumnIndexOrThrow(_stmt, "spark")
        val _columnIndexOfMetricsJson: Int = getColumnIndexOrThrow(_stmt, "metricsJson")
        val _columnIndexOfSourceTs: Int = getColumnIndexOrThrow(_stmt, "sourceTs")
        val _columnIndexOfTriggeredAt: Int = getColumnIndexOrThrow(_stmt, "triggeredAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReceiptReported: Int = getColumnIndexOrThrow(_stmt, "receiptReported")
        val _columnIndexOfAckedAt: Int = getColumnIndexOrThrow(_stmt, "ackedAt")
        val _columnIndexOfAckPending: Int = getColumnIndexOrThrow(_stmt, "ackPending")
        val _columnIndexOfTest: Int = getColumnIndexOrThrow(_stmt, "test")
        val _result: MutableList<AlertEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlertEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpRuleId: Int?
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _tmpRuleId = null
          } else {
            _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId).toInt()
          }
          val _tmpRule: String
          _tmpRule = _stmt.getText(_columnIndexOfRule)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpEscalation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEscalation).toInt()
          _tmpEscalation = _tmp != 0
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPct: Double?
          if (_stmt.isNull(_columnIndexOfPct)) {
            _tmpPct = null
          } else {
            _tmpPct = _stmt.getDouble(_columnIndexOfPct)
          }
          val _tmpWindow: String?
          if (_stmt.isNull(_columnIndexOfWindow)) {
            _tmpWindow = null
          } else {
            _tmpWindow = _stmt.getText(_columnIndexOfWindow)
          }
          val _tmpRelVol: Double?
          if (_stmt.isNull(_columnIndexOfRelVol)) {
            _tmpRelVol = null
          } else {
            _tmpRelVol = _stmt.getDouble(_columnIndexOfRelVol)
          }
          val _tmpSpark: String
          _tmpSpark = _stmt.getText(_columnIndexOfSpark)
          val _tmpMetricsJson: String
          _tmpMetricsJson = _stmt.getText(_columnIndexOfMetricsJson)
          val _tmpSourceTs: Long
          _tmpSourceTs = _stmt.getLong(_columnIndexOfSourceTs)
          val _tmpTriggeredAt: Long
          _tmpTriggeredAt = _stmt.getLong(_columnIndexOfTriggeredAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpReceivedAt: Long?
          if (_stmt.isNull(_columnIndexOfReceivedAt)) {
            _tmpReceivedAt = null
          } else {
            _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          }
          val _tmpReceiptReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceiptReported).toInt()
          _tmpReceiptReported = _tmp_1 != 0
          val _tmpAckedAt: Long?
          if (_stmt.isNull(_columnIndexOfAckedAt)) {
            _tmpAckedAt = null
          } else {
            _tmpAckedAt = _stmt.getLong(_columnIndexOfAckedAt)
          }
          val _tmpAckPending: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAckPending).toInt()
          _tmpAckPending = _tmp_2 != 0
          val _tmpTest: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfTest).toInt()
          _tmpTest = _tmp_3 != 0
          _item = AlertEntity(_tmpId,_tmpSeq,_tmpSymbol,_tmpRuleId,_tmpRule,_tmpSeverity,_tmpChannel,_tmpTitle,_tmpBody,_tmpEscalation,_tmpPrice,_tmpPct,_tmpWindow,_tmpRelVol,_tmpSpark,_tmpMetricsJson,_tmpSourceTs,_tmpTriggeredAt,_tmpSentAt,_tmpReceivedAt,_tmpReceiptReported,_tmpAckedAt,_tmpAckPending,_tmpTest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits how many alerts have no ackedAt, and emits again after every change to `alerts`. Within
   * this class, markAcked sets ackedAt, and insertOrReplace can set it or clear it through the
   * entity's value.
   */
  public override fun unackedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM alerts WHERE ackedAt IS NULL"
    return createFlow(__db, false, arrayOf("alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, and the value is 0 for an empty table, so the 0 fallback
        // mirrors that count. The Long count is narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write in a transaction. A null receivedAt clears the column and takes the row out of
   * pendingReceipts. An id with no row updates nothing and raises no error.
   */
  public override suspend fun updateReceivedAt(id: String, receivedAt: Long?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE alerts SET receivedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (receivedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, receivedAt)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // step runs the UPDATE once. The number of rows changed is not read, so the caller cannot
      // tell whether the id existed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets receiptReported to 1 for all given ids in one statement, so the whole list changes
   * together or not at all. Unknown ids are skipped, ids already reported stay at 1, and an empty
   * list produces "IN ()", which matches nothing.
   */
  public override suspend fun markReported(ids: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE alerts SET receiptReported = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Each id is bound as text to the next index, in list order. The placeholder count came from
      // the same ids.size, so every id gets a slot.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets ackedAt and raises ackPending in a single UPDATE, so a row never has one change without
   * the other. Calling it again for the same id overwrites ackedAt with the newer at and raises
   * ackPending again, even after clearAckPending has reset it.
   */
  public override suspend fun markAcked(id: String, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE alerts SET ackedAt = ?, ackPending = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // at fills index 1 (ackedAt) and id fills index 2. A non-null at here removes the row from
      // unackedCount.
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resets ackPending to 0 for the given ids. ackedAt is left alone, so these rows drop out of
   * pendingAcks but stay out of unackedCount. The rules for an empty list and unknown ids are the
   * same as in markReported.
   */
  public override suspend fun clearAckPending(ids: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE alerts SET ackPending = 0 WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes alerts triggered strictly before ts. With ts 1000, a row at 999 is removed and a row
   * at exactly 1000 is kept.
   */
  public override suspend fun deleteOlderThan(ts: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM alerts WHERE triggeredAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, ts)
      // The delete changes `alerts`, so every open observe flow and unackedCount reruns and emits
      // its reduced result.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters lists no classes: every column here is read and bound as text, a Long, a
   * Double or a 0/1 integer, so no type converter takes part in any mapping.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
