/*
 * Picks a light, dark or OLED-dark palette from a theme mode and an OLED flag, then exposes it
 * both through the custom composition locals and as a Material 3 color scheme and typography, so
 * content can read either API. The mode is first resolved to a single dark flag. That flag drives
 * palette choice, chooses the Material scheme builder and sets status and navigation bar icon
 * contrast. Typography tokens are fixed and spread over Material's fifteen text styles.
 */
package dev.nortetra.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Static locals do not track reads, so a new value recomposes the whole provided subtree. This
 * default applies only where no NortetraTheme is above.
 */
val LocalNortetraColors = staticCompositionLocalOf { NortetraColors.DarkColors }
/**
 * Outside any NortetraTheme this yields the default type tokens; inside, NortetraTheme always
 * provides the same default, so both locals agree with MaterialTheme.typography.
 */
val LocalNortetraType = staticCompositionLocalOf { NortetraType.Default }

/**
 * Skemê application theming entry point.
 *
 * The tokens (colors + typography) are provided through [LocalNortetraColors]
 * and [LocalNortetraType] and are also mapped onto [MaterialTheme].
 *
 * @param mode The active theme selection. Default: SYSTEM.
 * @param oled Use the OLED palette when the theme is dark. Default: false.
 */
@Composable
fun NortetraTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    oled: Boolean = false,
    content: @Composable () -> Unit
) {
    // Only SYSTEM consults the device; DARK and LIGHT ignore the day/night setting entirely.
    val isDark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    // The first branch needs both conditions, so oled has no effect in light mode: mode LIGHT with
    // oled true gives isDark false and falls to LightColors.
    val colors = when {
        isDark && oled -> NortetraColors.OledColors
        isDark -> NortetraColors.DarkColors
        else -> NortetraColors.LightColors
    }

    // Only the dark flag reaches the builder, so the OLED and regular dark palettes both go
    // through darkColorScheme.
    val materialColorScheme = colors.toMaterialColorScheme(isDark)

    val view = LocalView.current
    // Edit mode means a layout preview, where there is no real Activity window to change.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so bar appearance follows each mode
        // change.
        SideEffect {
            // If the view's context is not an Activity, for example a wrapper, the cast yields
            // null and the bars are left untouched.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // Light-appearance bars draw dark icons, so they are enabled only for a light palette;
            // mode DARK gives isDark true and light icons.
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
        }
    }

    // Typography always comes from NortetraType.Default; there is no parameter to override it.
    val materialTypography = NortetraType.Default.toMaterialTypography()

    // The locals wrap MaterialTheme so that content sees the custom tokens and the Material tokens
    // from the same palette.
    CompositionLocalProvider(
        LocalNortetraColors provides colors,
        LocalNortetraType provides NortetraType.Default,
    ) {
        MaterialTheme(
            colorScheme = materialColorScheme,
            typography = materialTypography,
            content = content,
        )
    }
}

/**
 * Accent feeds the primary, secondary and tertiary roles. Each container uses the accent at 18%
 * alpha. All five surfaceContainer levels share surfaceRaised, and error comes from down. Both
 * branches pass identical arguments, so the dark and light schemes differ only in the defaults
 * each builder fills in for roles not listed.
 */
private fun NortetraColors.toMaterialColorScheme(isDark: Boolean): ColorScheme {
    return if (isDark) {
        // The scrim is black with alpha 0x99 in ARGB, roughly 60% opacity.
        darkColorScheme(
            primary = this.accent,
            onPrimary = this.onAccent,
            primaryContainer = this.accent.copy(alpha = 0.18f),
            onPrimaryContainer = this.accent,
            inversePrimary = this.accent,
            secondary = this.accent,
            onSecondary = this.onAccent,
            secondaryContainer = this.accent.copy(alpha = 0.18f),
            onSecondaryContainer = this.accent,
            tertiary = this.accent,
            onTertiary = this.onAccent,
            tertiaryContainer = this.accent.copy(alpha = 0.18f),
            onTertiaryContainer = this.accent,
            background = this.bg,
            onBackground = this.textPrimary,
            surface = this.surface,
            onSurface = this.textPrimary,
            surfaceVariant = this.surfaceRaised,
            onSurfaceVariant = this.textSecondary,
            surfaceTint = this.bg,
            surfaceContainerHighest = this.surfaceRaised,
            surfaceContainerHigh = this.surfaceRaised,
            surfaceContainer = this.surfaceRaised,
            surfaceContainerLow = this.surfaceRaised,
            surfaceContainerLowest = this.surfaceRaised,
            inverseSurface = this.textPrimary,
            inverseOnSurface = this.bg,
            error = this.down,
            onError = this.onAccent,
            outline = this.outline,
            outlineVariant = this.outline,
            scrim = Color(0x99000000),
        )
    } else {
        lightColorScheme(
            primary = this.accent,
            onPrimary = this.onAccent,
            primaryContainer = this.accent.copy(alpha = 0.18f),
            onPrimaryContainer = this.accent,
            inversePrimary = this.accent,
            secondary = this.accent,
            onSecondary = this.onAccent,
            secondaryContainer = this.accent.copy(alpha = 0.18f),
            onSecondaryContainer = this.accent,
            tertiary = this.accent,
            onTertiary = this.onAccent,
            tertiaryContainer = this.accent.copy(alpha = 0.18f),
            onTertiaryContainer = this.accent,
            background = this.bg,
            onBackground = this.textPrimary,
            surface = this.surface,
            onSurface = this.textPrimary,
            surfaceVariant = this.surfaceRaised,
            onSurfaceVariant = this.textSecondary,
            surfaceTint = this.bg,
            surfaceContainerHighest = this.surfaceRaised,
            surfaceContainerHigh = this.surfaceRaised,
            surfaceContainer = this.surfaceRaised,
            surfaceContainerLow = this.surfaceRaised,
            surfaceContainerLowest = this.surfaceRaised,
            inverseSurface = this.textPrimary,
            inverseOnSurface = this.bg,
            error = this.down,
            onError = this.onAccent,
            outline = this.outline,
            outlineVariant = this.outline,
            scrim = Color(0x99000000),
        )
    }
}

/**
 * The title token serves headlines and titleLarge, while titleMedium and titleSmall use symbol.
 * bodySmall uses secondary and labelSmall uses section.
 */
private fun NortetraType.toMaterialTypography(): Typography {
    return Typography(
        displayLarge = display,
        displayMedium = display,
        displaySmall = display,

        headlineLarge = title,
        headlineMedium = title,
        headlineSmall = title,

        titleLarge = title,
        titleMedium = symbol,
        titleSmall = symbol,

        bodyLarge = body,
        bodyMedium = body,
        bodySmall = secondary,

        labelLarge = label,
        labelMedium = label,
        labelSmall = section,
    )
}
