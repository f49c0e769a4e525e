/*
 * Draws a small fixed-size trend line for a series of values, scaled so the lowest value touches
 * the bottom edge and the highest the top. A dashed reference line marks the first value, and the
 * stroke color comes from comparing the last value with the first. Fewer than two points leave the
 * canvas blank.
 */
package dev.nortetra.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

@Composable
fun Sparkline(points: List<Double>, modifier: Modifier = Modifier) {
    val colors = NortetraTheme.colors
    // Ending lower than the start reads as trending down.
    val trendColor = if (points.size >= 2 && points.last() < points.first()) colors.down else colors.up
    Canvas(modifier = modifier.size(Space.sparklineWidth, Space.sparklineHeight)) {
        if (points.size < 2) return@Canvas
        val lo = points.min()
        val hi = points.max()
        // If every point is equal the span would be zero and the division would give NaN; using
        // 1.0 instead puts all points on the bottom edge.
        val span = (hi - lo).takeIf { it != 0.0 } ?: 1.0
        // Here there are at least two points, so the divisor is at least 1; five points across
        // 100px give x positions 0, 25, 50, 75, 100.
        val stepX = size.width / (points.size - 1)

        // Canvas y grows downward, so the fraction is subtracted from the height: with lo 10 and
        // hi 20, a value of 15 lands at half the height.
        fun yFor(value: Double): Float = size.height - ((value - lo) / span).toFloat() * size.height

        // Faint dashed baseline at the starting value for reference.
        val baselineY = yFor(points.first())
        drawLine(
            color = colors.outline,
            start = Offset(0f, baselineY),
            end = Offset(size.width, baselineY),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx())),
        )

        // The trend line itself.
        val line = Path()
        points.forEachIndexed { i, value ->
            val x = i * stepX
            val y = yFor(value)
            // The first point opens the path with moveTo so the line does not start from the
            // canvas origin.
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        drawPath(
            path = line,
            color = trendColor,
            style = Stroke(width = Space.sparklineStroke.toPx()),
        )
    }
}
