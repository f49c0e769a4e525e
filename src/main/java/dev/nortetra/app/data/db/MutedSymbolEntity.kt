package dev.nortetra.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Locally-silenced symbol. */
@Entity(tableName = "muted")
data class MutedSymbolEntity(
    @PrimaryKey val symbol: String,
    val until: Long,
)
