/*
 * Lists the three theme choices; AppPrefs defaults its theme to SYSTEM.
 */
package dev.nortetra.app.data.prefs

enum class ThemeMode { SYSTEM, DARK, LIGHT }
