package dev.nortetra.app.ui.theme

import androidx.compose.runtime.Composable

/**
 * Root accessor for Nortetra theme tokens. Screens access colors, typography, and spacing
 * via `NortetraTheme.colors`, `NortetraTheme.type`, `NortetraTheme.space`.
 */
object NortetraTheme {
    /**
     * Colors and type come from the nearest provider, so only composable code can read them.
     */
    val colors: NortetraColors
        @Composable get() = LocalNortetraColors.current
    val type: NortetraType
        @Composable get() = LocalNortetraType.current
    val space: Space get() = Space
}
