package dev.nortetra.app.ui.alerts

import androidx.compose.foundation.clickable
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
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.ui.Format
import dev.nortetra.app.ui.components.ChangeText
import dev.nortetra.app.ui.components.SeverityBar
import dev.nortetra.app.ui.components.Sparkline
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space
import java.time.ZoneId

/**
 * One alert in the list:
 *
 *   [SeverityBar] symbol headline / rule · time   ~ spark   pct / relVol
 *
 * What fired comes first (severity, symbol, rule, time), how much last
 * (pct + relVol). No price is shown.
 */
@Composable
fun AlertRow(
    alert: AlertEntity,
    nowMillis: Long,
    zone: ZoneId,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = NortetraTheme.colors
    val type = NortetraTheme.type
    // Acked depends only on ackedAt being non-null, not on its value.
    val acked = alert.ackedAt != null
    // Acked rows read dimmer rather than changing hue.
    val titleColor = if (acked) colors.textSecondary else colors.textPrimary
    val metaColor = if (acked) colors.textTertiary else colors.textSecondary

    // Strip the leading symbol from the title so the symbol appears only once,
    // in its own slot; escalated alerts get a leading "↑↑".
    val headline = alert.title.removePrefix(alert.symbol).trimStart().let {
        // Only an exact leading match is stripped; any other title is left whole. For example,
        // symbol "AAPL" and title "AAPL  gap up" give "gap up", or "↑↑ gap up" when escalated.
        if (alert.escalation) "↑↑ $it" else it
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Space.rowHeightTwoLine)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Severity on the left rail.
        SeverityBar(severity = alert.severity)

        // The weighted column is measured after the sparkline and the trailing column, so on
        // narrow rows it shrinks and they keep their size.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = Space.S, top = Space.rowVerticalPadding, bottom = Space.rowVerticalPadding),
        ) {
            // Symbol, then the headline filling the rest of the line.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    alert.symbol,
                    style = type.symbol,
                    color = titleColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(Space.Xs))
                // Only the headline is weighted, so the symbol keeps its full width and the
                // headline takes what is left, ellipsizing first.
                Text(
                    headline,
                    style = type.body,
                    color = titleColor,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Second line: the rule that fired and when, in the dimmer color.
            Row {
                Text(
                    alert.rule,
                    style = type.secondary,
                    color = metaColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(" · ", style = type.secondary, color = metaColor)
                Text(
                    Format.time(alert.triggeredAt, nowMillis, zone),
                    style = type.numSmall,
                    color = metaColor,
                )
            }
        }

        Sparkline(
            points = alert.sparkPoints(),
            modifier = Modifier.padding(horizontal = Space.SymbolSparkGap),
        )
        // Trailing column is end-aligned with a minimum width so its right edge
        // stays in place whatever the width of the values.
        Column(
            modifier = Modifier
                .widthIn(min = Space.RightColumnMinWidth)
                .padding(end = Space.L),
            horizontalAlignment = Alignment.End,
        ) {
            // Unlike the other texts, this is passed no acked color, so acked rows are not dimmed
            // here.
            ChangeText(pct = alert.pct, style = type.num)
            // A missing relVol shows a dash instead of nothing, so the column always keeps two
            // lines and a steady height.
            Text(
                alert.relVol?.let(Format::relVol) ?: "—",
                style = type.numSmall,
                color = metaColor,
            )
        }
    }
}
