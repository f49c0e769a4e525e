package dev.nortetra.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic color tokens for Nortetra: surfaces, text, accent, tick deltas,
 * alert severities and status indicators.
 */
data class NortetraColors(
    // --- surfaces ---
    val bg: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val outline: Color,
    // --- text ---
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    // --- accent ---
    val accent: Color,
    val onAccent: Color,
    // --- tick deltas ---
    val up: Color,
    val down: Color,
    val upFlash: Color,         // translucent overlay of up
    val downFlash: Color,       // translucent overlay of down
    val flat: Color,
    // --- severities ---
    val sevCritical: Color,
    val sevHigh: Color,
    val sevNormal: Color,
    val sevInfo: Color,
    // --- status ---
    val statusOk: Color,
    val statusWarn: Color,
    val statusDown: Color,
) {
    /**
     * OledColors copies DarkColors, so every dark token except bg and surface carries over, and
     * DarkColors has to be initialized first. Each flash is its up or down hue at reduced alpha
     * (0.22 dark, 0.16 light), so changing up or down means changing the matching flash too. Some
     * tokens repeat the same literal instead of referring to each other: statusWarn matches
     * sevHigh, statusDown matches sevCritical, and statusOk matches textSecondary and flat, in
     * both palettes. Changing one leaves the others as they are.
     */
    companion object {
        /** Dark palette */
        val DarkColors = NortetraColors(
            bg = Color(0xFF0B0D10),
            surface = Color(0xFF111419),
            surfaceRaised = Color(0xFF171B21),
            outline = Color(0xFF252A32),
            textPrimary = Color(0xFFE7EAEE),
            textSecondary = Color(0xFF9BA4AF),
            textTertiary = Color(0xFF5F6873),
            accent = Color(0xFF5B9BFF),
            onAccent = Color(0xFF0B0D10),
            up = Color(0xFF2FD07A),
            down = Color(0xFFFF5C61),
            upFlash = Color(0xFF2FD07A).copy(alpha = 0.22f),
            downFlash = Color(0xFFFF5C61).copy(alpha = 0.22f),
            flat = Color(0xFF9BA4AF),
            sevCritical = Color(0xFFE15CF5),
            sevHigh = Color(0xFFF5A524),
            sevNormal = Color(0xFF45B8F5),
            sevInfo = Color(0xFF6B7480),
            statusOk = Color(0xFF9BA4AF),
            statusWarn = Color(0xFFF5A524),
            statusDown = Color(0xFFE15CF5),
        )

        /** OLED variant — dark tokens with pure black bg and a darker surface */
        val OledColors = DarkColors.copy(
            bg = Color(0xFF000000),
            surface = Color(0xFF0A0A0A),
        )

        /** Light palette */
        val LightColors = NortetraColors(
            bg = Color(0xFFF6F7F9),
            surface = Color(0xFFFFFFFF),
            surfaceRaised = Color(0xFFFFFFFF),
            outline = Color(0xFFE3E6EB),
            textPrimary = Color(0xFF0E1116),
            textSecondary = Color(0xFF5A636F),
            textTertiary = Color(0xFF98A1AC),
            accent = Color(0xFF2563EB),
            onAccent = Color(0xFFFFFFFF),
            up = Color(0xFF0E9F52),
            down = Color(0xFFD92D3A),
            upFlash = Color(0xFF0E9F52).copy(alpha = 0.16f),
            downFlash = Color(0xFFD92D3A).copy(alpha = 0.16f),
            flat = Color(0xFF5A636F),
            sevCritical = Color(0xFFB62AD0),
            sevHigh = Color(0xFFC77700),
            sevNormal = Color(0xFF0284C7),
            sevInfo = Color(0xFF8B95A1),
            statusOk = Color(0xFF5A636F),
            statusWarn = Color(0xFFC77700),
            statusDown = Color(0xFFB62AD0),
        )
    }
}
