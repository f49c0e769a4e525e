@file:JvmName("RulesViewModelKt")

package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.db.RuleEntity
import dev.nortetra.app.data.toDto

internal fun RuleEntity.toRow(): RuleRow {
    val form = toDto().toForm()
    // Blank entries are dropped, so an empty string gives an empty list and "a,,b" gives two
    // items.
    val session = session.split(",").filter { it.isNotBlank() }
    return RuleRow(
        id = id,
        name = name,
        severity = severity,
        enabled = enabled,
        builtin = builtin,
        summary = RulesLogic.summarize(form),
        secondary = RulesLogic.secondaryLine(scope, symbol, session, cooldownS),
    )
}
