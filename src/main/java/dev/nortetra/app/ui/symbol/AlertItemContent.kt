/*
 * Draws one alert row of a lazy list, taking the item by index and following it with a divider
 * inset from the start and tinted with the theme's outline colour.
 */
package dev.nortetra.app.ui.symbol

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.ui.theme.NortetraColors
import dev.nortetra.app.ui.theme.Space

internal class AlertItemContent(
    private val items: List<Any?>,
    private val colors: NortetraColors,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not an AlertEntity.
        AlertRow(items.get(index) as AlertEntity)
        HorizontalDivider(
            modifier = Modifier.padding(start = Space.dividerInset),
            thickness = Space.dividerThickness,
            color = colors.outline,
        )
    }
}
