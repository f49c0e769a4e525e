/*
 * Keeps the app's text scale as one data class of nine Compose TextStyle roles, with a single
 * prebuilt instance in the companion. Screens pick a role such as num, symbol or label instead of
 * building styles inline, so every size, weight and line height comes from this one place.
 */
package dev.nortetra.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Type scale for Nortetra.
 *
 *  - Numeric types use tabular figures via a feature setting.
 *  - All sizes in sp; never change them at call sites — adjust here.
 */
data class NortetraType(
    val display: TextStyle,
    val title: TextStyle,
    val section: TextStyle,    // 11sp tracked
    val symbol: TextStyle,     // ticker in a row
    val num: TextStyle,        // primary price
    val numSmall: TextStyle,
    val body: TextStyle,
    val secondary: TextStyle,
    val label: TextStyle,      // 13sp metadata
) {
    /**
     * Default is built once and shared by every reader. Only display, num and numSmall request the
     * tnum OpenType feature, so digits in title, body or label are not forced to equal widths.
     * symbol and num both use 15sp text on a 20sp line, so a ticker and its price have line boxes
     * of the same height. section adds 0.8sp of letter spacing, which at 11sp is about 7% of the
     * font size.
     */
    companion object {
        // Every style uses the platform default font family.
        val Default = NortetraType(
            display = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 32.sp,
                lineHeight = 38.sp,
                fontWeight = FontWeight.Medium,
                fontFeatureSettings = "tnum",
            ),
            title = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 20.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            section = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp,
            ),
            symbol = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 15.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.2.sp,
            ),
            num = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 15.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFeatureSettings = "tnum",
            ),
            numSmall = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFeatureSettings = "tnum",
            ),
            body = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Normal,
            ),
            secondary = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Normal,
            ),
            label = TextStyle(
                fontFamily = FontFamily.Default,
                fontSize = 13.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}
