/*
 * Maps a free-form severity string to a theme color and a readable label, then paints that color
 * as either a thin rounded bar or a round dot. Both composables call the same private mapping, so
 * changing the accepted strings changes both, and each attaches the content description "<Label>
 * severity" for screen readers.
 */
package dev.nortetra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import dev.nortetra.app.ui.theme.NortetraColors
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Matching is case-insensitive through lowercase(), and any other string, including an empty one,
 * falls through to the info color and the "Info" label.
 */
private fun severityColorAndLabel(
    severity: String,
    colors: NortetraColors,
): Pair<Color, String> = when (severity.lowercase()) {
    "critical" -> colors.sevCritical to "Critical"
    "high" -> colors.sevHigh to "High"
    "normal" -> colors.sevNormal to "Normal"
    else -> colors.sevInfo to "Info"
}

/**
 * The default height is the two-line row height minus the inset at top and bottom, so the bar sits
 * inside such a row with equal gaps.
 */
@Composable
fun SeverityBar(
    severity: String,
    modifier: Modifier = Modifier,
    height: Dp = Space.rowHeightTwoLine - Space.severityBarInset * 2,
) {
    val (color, label) = severityColorAndLabel(severity, NortetraTheme.colors)
    // clip comes before background so the fill is cut to the rounded shape; swapping them would
    // paint square corners.
    Box(
        modifier = modifier
            .width(Space.severityBarWidth)
            .height(height)
            .clip(RoundedCornerShape(Space.severityBarCornerRadius))
            .background(color)
            .semantics { contentDescription = "$label severity" },
    )
}

@Composable
fun SeverityDot(severity: String, modifier: Modifier = Modifier) {
    val (color, label) = severityColorAndLabel(severity, NortetraTheme.colors)
    // Width and height share severityDotSize, which is what makes CircleShape yield a circle
    // rather than an ellipse.
    Box(
        modifier = modifier
            .width(Space.severityDotSize)
            .height(Space.severityDotSize)
            .clip(CircleShape)
            .background(color)
            .semantics { contentDescription = "$label severity" },
    )
}
