package dev.nortetra.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing and geometry. Single source of truth for layout sizes;
 * tweak here, not at call sites.
 */
object Space {
    /**
     * Steps are multiples of 4dp. Later values such as screenHPadding alias these, and object
     * properties initialise in declaration order, so keep the base steps above their aliases.
     */
    val Xs: Dp = 4.dp
    val S: Dp = 8.dp
    val M: Dp = 12.dp
    val L: Dp = 16.dp
    val Xl: Dp = 24.dp
    val Xxl: Dp = 32.dp

    /** Horizontal padding for screens (left + right edges). */
    val screenHPadding: Dp = L

    /** Row geometry. */
    val rowHeightTwoLine: Dp = 60.dp
    val rowHeightOneLine: Dp = 52.dp
    val rowVerticalPadding: Dp = S

    /** Symbol + sparkline column gaps. */
    val SymbolSparkGap: Dp = M

    /** Right-column min width. */
    val RightColumnMinWidth: Dp = 84.dp

    /** Sparkline geometry. */
    val sparklineWidth: Dp = 64.dp
    val sparklineHeight: Dp = 24.dp
    val sparklineStroke: Dp = 1.5.dp

    /** Severity bar / dot. */
    val severityBarWidth: Dp = 3.dp
    /**
     * Tracks row padding, so in a 60dp two-line row the bar is 60 − 2×8 = 44dp tall.
     */
    val severityBarInset: Dp = rowVerticalPadding   // top + bottom inset
    val severityBarCornerRadius: Dp = 2.dp
    val severityDotSize: Dp = 8.dp

    /** Hairline divider thickness. */
    val dividerThickness: Dp = 1.dp
    /** Inset so dividers don't span edge-to-edge. */
    val dividerInset: Dp = screenHPadding

    /** Touch targets — minimum hit area for any tappable element. */
    val touchTarget: Dp = 48.dp

    /** Corner radii. */
    val cornerRadiusLarge: Dp = 12.dp
    val cornerRadiusSmall: Dp = 8.dp
}
