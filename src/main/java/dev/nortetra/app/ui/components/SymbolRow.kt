package dev.nortetra.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Two-line row: symbol on top, name beneath. Right-aligns price + change
 * in a column with a minimum width so deltas line up across rows.
 *
 * @param spark optional sparkline to render between the symbol/name and
 *   the price column. Null hides it.
 *
 * @param metric optional third line beneath the price + change.
 *
 * @param severity optional severity literal rendered as a bar at the
 *   row's leading edge. Null hides it.
 */
@Composable
fun SymbolRow(
    symbol: String,
    name: String,
    price: Double?,
    changePct: Double?,
    metric: String? = null,
    spark: List<Double>? = null,
    severity: String? = null,
    dimmed: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = NortetraTheme.colors
    val t = NortetraTheme.type
    // Dimming moves both tones down one step, so the symbol still reads above the name and metric.
    val primary   = if (dimmed) c.textSecondary else c.textPrimary
    // Third-line metric uses the same tone as the name — it's row-level
    // context, not a primary number, and needs to sit visually behind the
    // headline price.
    val secondary = if (dimmed) c.textTertiary else c.textSecondary

    // The caller's modifier comes first, so any padding it adds sits outside the click target. The
    // clickable area covers the whole row, including the minimum two-line height.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Space.rowHeightTwoLine)
            .clickable(onClick = onClick)
            ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (severity != null) {
            SeverityBar(severity)
        } else {
            // Match the bar's footprint so rows without severity still
            // align their text columns with severity-flagged rows above
            // and below.
            Spacer(
                Modifier.width(Space.severityBarWidth)
            )
        }
        // Row width is data-driven: long names would otherwise stretch the
        // column and push the right column (sparkline + price + change)
        // off-viewport. Weighting the name column lets it truncate cleanly
        // with ellipsis while leaving the right column intact.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = Space.S, top = Space.rowVerticalPadding, bottom = Space.rowVerticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = symbol,
                style = t.symbol,
                color = primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = name,
                style = t.secondary,
                color = secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Without a sparkline, no gap padding is added. The name column then extends straight to
        // the price column.
        if (spark != null) {
            Sparkline(
                points = spark,
                modifier = Modifier.padding(horizontal = Space.SymbolSparkGap),
            )
        }
        // This column has no weight, so it keeps its measured width. The weighted name column
        // gives up space instead. The minimum width keeps price and change right edges aligned
        // across rows even when values are short.
        Column(
            modifier = Modifier
                .widthIn(min = Space.RightColumnMinWidth)
                .padding(end = Space.L),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Price uses the row's primary tone. Change gets no color here and is left to
            // ChangeText's own styling.
            PriceText(price, style = t.num, color = primary)
            ChangeText(changePct, style = t.num)
            if (metric != null) {
                Text(
                    text = metric,
                    style = t.numSmall,
                    color = secondary,
                )
            }
        }
    }
}
