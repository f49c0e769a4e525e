/*
 * Binds a RuleEntity onto an INSERT OR REPLACE statement for the rules table, writing each
 * property to the positional parameter that matches its column.
 */
package dev.nortetra.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class RuleEntityInsertAdapter : EntityInsertAdapter<RuleEntity>() {
    override fun createQuery(): String {
        // The column order here fixes the indexes 1 to 11 used in bind; a row with an existing id
        // is overwritten.
        return "INSERT OR REPLACE INTO `rules` (`id`,`name`,`scope`,`symbol`,`conditionsJson`,`severity`,`toneChannel`,`cooldownS`,`session`,`enabled`,`builtin`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
    }

    override fun bind(statement: SQLiteStatement, entity: RuleEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.scope)
        // The nullable symbol and builtin go in as SQL NULL rather than as text.
        if (entity.symbol == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, entity.symbol)
        }
        statement.bindText(5, entity.conditionsJson)
        statement.bindText(6, entity.severity)
        statement.bindText(7, entity.toneChannel)
        statement.bindLong(8, entity.cooldownS.toLong())
        statement.bindText(9, entity.session)
        // SQLite stores no booleans, so enabled becomes 1 or 0.
        statement.bindLong(10, (if (entity.enabled) 1 else 0).toLong())
        if (entity.builtin == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, entity.builtin)
        }
    }
}
