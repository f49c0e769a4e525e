/*
 * A zero-argument callback that passes the captured rule's id to onEditRule each time it is
 * invoked.
 */
package dev.nortetra.app.ui.symbol

import dev.nortetra.app.data.db.RuleEntity

internal class RuleEditAction(
    private val onEditRule: (Int) -> Unit,
    private val rule: RuleEntity,
) : () -> Unit {
    override fun invoke() = onEditRule(rule.id)
}
