/*
 * Provides two fixed composable lambdas for the Settings list: one shows the battery section, and
 * one draws a themed divider inset from the start edge.
 */
package dev.nortetra.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/** Stateless composable lambdas shared by the Settings list items. */
object ComposableSingletons {
  /**
   * Has no receiver, unlike the divider, so it runs outside any lazy-item scope.
   */
  internal val batteryItem: @Composable () -> Unit = {
    BatterySection()
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
   */
  internal val dividerItem: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(modifier = Modifier.padding(start = Space.dividerInset), thickness = Space.dividerThickness, color = NortetraTheme.colors.outline)
  }
}
