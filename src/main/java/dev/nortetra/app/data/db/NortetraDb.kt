package dev.nortetra.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Room database (single file) backing the app's persistence.
 *  No migrations are registered (see [build]); a schema change drops and
 *  recreates the tables. */
@Database(
    entities = [WatchlistEntity::class, MutedSymbolEntity::class, AlertEntity::class, RuleEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class NortetraDb : RoomDatabase() {
    abstract fun watchlistDao(): WatchlistDao
    abstract fun mutedDao(): MutedDao
    abstract fun alertDao(): AlertDao
    abstract fun ruleDao(): RuleDao

    companion object {
        /**
         * The application context keeps the database from holding an activity. Raising version
         * past 2 erases every watchlist, muted, alert and rule row.
         */
        fun build(context: Context): NortetraDb =
            Room.databaseBuilder(context.applicationContext, NortetraDb::class.java, "nortetra.db")
                // No migrations registered; any schema change wipes this file.
                .fallbackToDestructiveMigration(true)
                .build()
    }
}
