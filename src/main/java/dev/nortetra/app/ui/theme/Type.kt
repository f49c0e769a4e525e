package dev.nortetra.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Typography design tokens for Skemê.
//
// Styles meant for numbers use the "tnum" font feature — tabular figures —
// so columns line up and don't jitter.

private const val TNUM = "tnum"

/**
 * Parameter defaults are evaluated in order, so the families come first and the later styles can
 * use them. Passing a different family changes every style left at its default. Letter spacing is
 * scaled by each style's font size: -0.02 × 22 gives -0.44sp, and -0.05 × 24 gives -1.2sp. Change
 * both numbers together when a size changes.
 */
data class NortetraType(
    // Per-role families
    val uiFamily: FontFamily = FontFamily.SansSerif,
    val monoFamily: FontFamily = FontFamily.Monospace,

    // -- UI scale ---------------------------------------------------------
    val display: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 22.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 24.sp,
        letterSpacing = (-0.02).sp * 22f,
        fontFeatureSettings = TNUM,
    ),
    val title: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
    ),
    val symbol: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
        letterSpacing = (-0.01).sp * 15f,
    ),
    val body: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 19.sp,
    ),
    val secondary: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp,
    ),
    val label: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 19.sp,
    ),
    val section: TextStyle = TextStyle(
        fontFamily = uiFamily,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 14.sp,
    ),

    // -- Mono scale -------------------------------------------------------
    val code: TextStyle = TextStyle(
        fontFamily = monoFamily,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 19.sp,
        letterSpacing = (-0.01).sp * 13f,
        fontFeatureSettings = TNUM,
    ),
    val codeSmall: TextStyle = TextStyle(
        fontFamily = monoFamily,
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp,
        letterSpacing = (-0.01).sp * 12f,
        fontFeatureSettings = TNUM,
    ),
    val hmsTime: TextStyle = TextStyle(
        fontFamily = monoFamily,
        fontSize = 24.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 30.sp,
        letterSpacing = (-0.05).sp * 24f,
        fontFeatureSettings = TNUM,
    ),
) {
    companion object {
        /**
         * This is the single instance NortetraTheme provides and maps onto MaterialTheme.
         */
        val Default = NortetraType()
    }
}
