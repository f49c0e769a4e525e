/*
 * Implements the NortetraDb database on Room: it creates the alerts, watchlist, rules and muted
 * tables, checks on open that the schema on disk matches the expected layout, and hands out one
 * DAO per table. Room calls createOpenDelegate when it opens the database. For a new file the
 * delegate's createAllTables builds the schema, onValidateSchema compares each table against its
 * expected definition, and onOpen starts invalidation tracking. The table names in
 * createInvalidationTracker and clearAllTables must stay in step with the ones createAllTables
 * builds.
 */
package dev.nortetra.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "FunctionName")
class NortetraDb_Impl : NortetraDb() {
  /**
   * Built on the first alertDao() call and reused after that, with this database passed in.
   * Kotlin's default lazy is synchronized, so concurrent first calls still create only one
   * instance. The other three DAO fields follow the same pattern.
   */
  private val _alertDao: Lazy<AlertDao> = lazy {
    AlertDao_Impl(this)
  }

  private val _watchlistDao: Lazy<WatchlistDao> = lazy {
    WatchlistDao_Impl(this)
  }

  private val _ruleDao: Lazy<RuleDao> = lazy {
    RuleDao_Impl(this)
  }

  private val _mutedDao: Lazy<MutedDao> = lazy {
    MutedDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1. The second argument is the identity hash that createAllTables writes into
    // room_master_table, and Room compares the stored value with it on open to detect a schema
    // change. Both literals must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "1bb50daedf1bcef7622fdf466633609e", "a7510406cae99069465a56eec9469135") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns written without NOT NULL here (seq, ruleId, price, pct, window, relVol, sentAt,
        // receivedAt, ackedAt) are the ones declared with notNull false in onValidateSchema. A
        // change on one side only makes validation fail. IF NOT EXISTS keeps a repeated run from
        // failing on an existing table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `alerts` (`id` TEXT NOT NULL, `seq` INTEGER, `symbol` TEXT NOT NULL, `ruleId` INTEGER, `rule` TEXT NOT NULL, `severity` TEXT NOT NULL, `channel` TEXT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `escalation` INTEGER NOT NULL, `price` REAL, `pct` REAL, `window` TEXT, `relVol` REAL, `spark` TEXT NOT NULL, `metricsJson` TEXT NOT NULL, `sourceTs` INTEGER NOT NULL, `triggeredAt` INTEGER NOT NULL, `sentAt` INTEGER, `receivedAt` INTEGER, `receiptReported` INTEGER NOT NULL, `ackedAt` INTEGER, `ackPending` INTEGER NOT NULL, `test` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_alerts_seq` ON `alerts` (`seq`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_alerts_triggeredAt` ON `alerts` (`triggeredAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_alerts_symbol` ON `alerts` (`symbol`)")
        // receiptReported is the leading column, so this index serves lookups that filter on
        // receiptReported and then range or sort on receivedAt. A query on receivedAt alone cannot
        // use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_alerts_receiptReported_receivedAt` ON `alerts` (`receiptReported`, `receivedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watchlist` (`symbol` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `note` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `price` REAL, `chgPct` REAL, `relVol` REAL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`symbol`))")
        // An INTEGER PRIMARY KEY column in SQLite is an alias for the rowid, so id values are
        // unique 64-bit integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `scope` TEXT NOT NULL, `symbol` TEXT, `conditionsJson` TEXT NOT NULL, `severity` TEXT NOT NULL, `toneChannel` TEXT NOT NULL, `cooldownS` INTEGER NOT NULL, `session` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `builtin` TEXT, PRIMARY KEY(`id`))")
        // Keyed by symbol, so each symbol has at most one mute row with a single until value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `muted` (`symbol` TEXT NOT NULL, `until` INTEGER NOT NULL, PRIMARY KEY(`symbol`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row at this fixed id and overwrites any earlier hash
        // instead of failing on a duplicate key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1bb50daedf1bcef7622fdf466633609e')")
      }

      // Drops only the four entity tables and leaves room_master_table in place. Its row is
      // replaced the next time createAllTables runs.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `alerts`")
        connection.execSQL("DROP TABLE IF EXISTS `watchlist`")
        connection.execSQL("DROP TABLE IF EXISTS `rules`")
        connection.execSQL("DROP TABLE IF EXISTS `muted`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the tracker from createInvalidationTracker is set up on this
        // connection before any observed queries depend on it.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step so that full-text-search sync triggers are removed before
        // tables change.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order alerts, watchlist, rules, muted and returns at the first
      // mismatch, so a failure message names only one table. For each table, the expected
      // TableInfo (columns, foreign keys, indices) is compared with TableInfo.read of the live
      // schema. Success is returned only when all four match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAlerts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, notNull, primary-key position (1 for the single key
        // column, 0 otherwise), default value and origin. For example, seq is nullable and not
        // part of the key, which matches the `seq` INTEGER declaration without NOT NULL in
        // createAllTables.
        _columnsAlerts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("seq", TableInfo.Column("seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("ruleId", TableInfo.Column("ruleId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("rule", TableInfo.Column("rule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("escalation", TableInfo.Column("escalation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("pct", TableInfo.Column("pct", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("window", TableInfo.Column("window", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("relVol", TableInfo.Column("relVol", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("spark", TableInfo.Column("spark", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("metricsJson", TableInfo.Column("metricsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("sourceTs", TableInfo.Column("sourceTs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("triggeredAt", TableInfo.Column("triggeredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("receiptReported", TableInfo.Column("receiptReported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("ackedAt", TableInfo.Column("ackedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("ackPending", TableInfo.Column("ackPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlerts.put("test", TableInfo.Column("test", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty because alerts declares no foreign keys. A live table that had any would not
        // compare equal.
        val _foreignKeysAlerts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlerts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must list the same four indices, column order and ASC ordering as the CREATE INDEX
        // statements. The composite index lists receiptReported before receivedAt, just as it is
        // created.
        _indicesAlerts.add(TableInfo.Index("index_alerts_seq", false, listOf("seq"), listOf("ASC")))
        _indicesAlerts.add(TableInfo.Index("index_alerts_triggeredAt", false, listOf("triggeredAt"), listOf("ASC")))
        _indicesAlerts.add(TableInfo.Index("index_alerts_symbol", false, listOf("symbol"), listOf("ASC")))
        _indicesAlerts.add(TableInfo.Index("index_alerts_receiptReported_receivedAt", false, listOf("receiptReported", "receivedAt"), listOf("ASC", "ASC")))
        val _infoAlerts: TableInfo = TableInfo("alerts", _columnsAlerts, _foreignKeysAlerts, _indicesAlerts)
        val _existingAlerts: TableInfo = TableInfo.read(connection, "alerts")
        if (!_infoAlerts.equals(_existingAlerts)) {
          // The message names the table and its mapped entity class, then prints the expected and
          // found definitions so the differing column or index can be located.
          return RoomOpenDelegate.ValidationResult(false, "alerts(dev.nortetra.app.data.db.AlertEntity).\n" + " Expected:\n" + _infoAlerts + "\n" + " Found:\n" + _existingAlerts)
        }
        val _columnsWatchlist: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchlist.put("symbol", TableInfo.Column("symbol", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("chgPct", TableInfo.Column("chgPct", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("relVol", TableInfo.Column("relVol", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchlist.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchlist: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // watchlist, rules and muted declare no indices, so an extra index on one of these tables
        // would make validation fail.
        val _indicesWatchlist: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWatchlist: TableInfo = TableInfo("watchlist", _columnsWatchlist, _foreignKeysWatchlist, _indicesWatchlist)
        val _existingWatchlist: TableInfo = TableInfo.read(connection, "watchlist")
        if (!_infoWatchlist.equals(_existingWatchlist)) {
          return RoomOpenDelegate.ValidationResult(false, "watchlist(dev.nortetra.app.data.db.WatchlistEntity).\n" + " Expected:\n" + _infoWatchlist + "\n" + " Found:\n" + _existingWatchlist)
        }
        val _columnsRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRules.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("symbol", TableInfo.Column("symbol", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("conditionsJson", TableInfo.Column("conditionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("toneChannel", TableInfo.Column("toneChannel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("cooldownS", TableInfo.Column("cooldownS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("session", TableInfo.Column("session", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("builtin", TableInfo.Column("builtin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRules: TableInfo = TableInfo("rules", _columnsRules, _foreignKeysRules, _indicesRules)
        val _existingRules: TableInfo = TableInfo.read(connection, "rules")
        if (!_infoRules.equals(_existingRules)) {
          return RoomOpenDelegate.ValidationResult(false, "rules(dev.nortetra.app.data.db.RuleEntity).\n" + " Expected:\n" + _infoRules + "\n" + " Found:\n" + _existingRules)
        }
        val _columnsMuted: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMuted.put("symbol", TableInfo.Column("symbol", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMuted.put("until", TableInfo.Column("until", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMuted: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMuted: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMuted: TableInfo = TableInfo("muted", _columnsMuted, _foreignKeysMuted, _indicesMuted)
        val _existingMuted: TableInfo = TableInfo.read(connection, "muted")
        if (!_infoMuted.equals(_existingMuted)) {
          return RoomOpenDelegate.ValidationResult(false, "muted(dev.nortetra.app.data.db.MutedSymbolEntity).\n" + " Expected:\n" + _infoMuted + "\n" + " Found:\n" + _existingMuted)
        }
        // Reached only after all four comparisons pass. A null message marks success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  public override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views exist, so both maps stay empty and the tracker watches exactly the
    // four base tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "alerts", "watchlist", "rules", "muted")
  }

  public override fun clearAllTables() {
    // Clears the same four tables that createAllTables builds. false tells the base class that no
    // foreign keys are declared, which matches the empty foreign-key sets in onValidateSchema.
    super.performClear(false, "alerts", "watchlist", "rules", "muted")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * when the database is built that those converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AlertDao::class, AlertDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WatchlistDao::class, WatchlistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RuleDao::class, RuleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MutedDao::class, MutedDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Always empty: no auto-migrations are declared, so there are no spec classes to instantiate.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Ignores autoMigrationSpecs and returns an empty list, so no automatic migration steps are
   * added.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the single lazily built instance for its table on every call.
   */
  public override fun alertDao(): AlertDao = _alertDao.value

  public override fun watchlistDao(): WatchlistDao = _watchlistDao.value

  public override fun ruleDao(): RuleDao = _ruleDao.value

  public override fun mutedDao(): MutedDao = _mutedDao.value
}
