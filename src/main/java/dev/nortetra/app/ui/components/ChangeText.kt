package dev.nortetra.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import dev.nortetra.app.ui.Format
import dev.nortetra.app.ui.theme.NortetraTheme

/**
 * Percent-change text, tinted by direction using the theme's up / down / flat
 * colours.
 *
 * A `null` percent renders the em-dash `"—"`.
 */
@Composable
fun ChangeText(
    pct: Double?,
    modifier: Modifier = Modifier,
    style: TextStyle = NortetraTheme.type.num,
) {
    val colors = NortetraTheme.colors
    // Null is tested first so the comparisons below see a non-null Double. Zero takes the flat
    // colour, and so does NaN, because both comparisons are false for it.
    val color = when {
        pct == null -> colors.textTertiary
        pct > 0 -> colors.up
        pct < 0 -> colors.down
        else -> colors.flat
    }
    Text(
        text = pct?.let { Format.pct(it) } ?: "—",
        modifier = modifier,
        color = color,
        style = style,
    )
}
