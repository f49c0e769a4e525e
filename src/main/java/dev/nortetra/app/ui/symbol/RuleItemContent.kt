/*
 * Draws one rule row of a lazy list, taking the item by index, giving the row a remembered edit
 * callback and placing an inset outline-coloured divider below it.
 */
package dev.nortetra.app.ui.symbol

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import dev.nortetra.app.data.db.RuleEntity
import dev.nortetra.app.ui.theme.NortetraColors
import dev.nortetra.app.ui.theme.Space

internal class RuleItemContent(
    private val items: List<Any?>,
    private val onEditRule: (Int) -> Unit,
    private val colors: NortetraColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rule = items.get(index) as RuleEntity
        // Keying remember on both onEditRule and rule keeps the same RuleEditAction across
        // recompositions until either one changes, so RuleRow is not handed a new callback
        // instance each time.
        val onEdit = remember(onEditRule, rule) { RuleEditAction(onEditRule, rule) }
        RuleRow(rule, onEdit)
        HorizontalDivider(
            modifier = Modifier.padding(start = Space.dividerInset),
            thickness = Space.dividerThickness,
            color = colors.outline,
        )
    }
}
