package dev.nortetra.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Persisted rule. Its conditions are stored as JSON in [conditionsJson]. */
@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val scope: String,
    val symbol: String?,
    val conditionsJson: String,
    val severity: String,
    val toneChannel: String,
    val cooldownS: Int,
    val session: String,
    val enabled: Boolean,
    val builtin: String?,
)
