package dev.nortetra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Feed health dot, a circle of [Space.severityDotSize]:
 *  - `up` (and any unknown state) — ok colour.
 *  - `degraded` / `stale` — warning colour.
 *  - `down` — down colour.
 *
 * The state is matched case-insensitively and exposed as the content
 * description.
 */
@Composable
fun HealthDot(
    state: String,
    modifier: Modifier = Modifier,
) {
    val colors = NortetraTheme.colors
    // Kotlin's lowercase() uses the root locale, so "UP" matches under any device locale.
    // Unmatched states fall back to the ok colour, not to warning.
    val statusColor = when (state.lowercase()) {
        "up" -> colors.statusOk
        "degraded", "stale" -> colors.statusWarn
        "down" -> colors.statusDown
        else -> colors.statusOk
    }
    // Clip comes before background so the fill is circular. The description reads the state as
    // passed, not lowercased.
    Box(
        modifier = modifier
            .width(Space.severityDotSize)
            .height(Space.severityDotSize)
            .clip(CircleShape)
            .background(statusColor)
            .semantics { contentDescription = "Feed health: $state" },
    )
}
