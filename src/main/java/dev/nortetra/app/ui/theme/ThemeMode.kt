package dev.nortetra.app.ui.theme

/**
 * User-selectable theme mode.
 *
 * - [SYSTEM] follows the device's day/night setting.
 * - [DARK] / [LIGHT] are hard overrides.
 */
enum class ThemeMode {
    /**
     * NortetraTheme reads the device setting again on each composition.
     */
    SYSTEM,
    DARK,
    LIGHT,
}
