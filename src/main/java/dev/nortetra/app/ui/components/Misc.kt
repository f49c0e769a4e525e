/*
 * Three small stateless text composables: a one-line status banner, a centered empty-content
 * placeholder and an upper-cased section header. Each one takes colors and text style from
 * NortetraTheme and spacing from Space, and applies the caller's modifier first.
 */
package dev.nortetra.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/** Full-width single-line banner with a health dot for the given state. */
@Composable
fun InlineBanner(text: String, tone: String, modifier: Modifier = Modifier) {
    val c = NortetraTheme.colors
    // Background comes before padding in the chain, so the raised surface also fills the padded
    // area around the dot and text.
    Row(
        modifier
            .fillMaxWidth()
            .background(c.surfaceRaised)
            .padding(horizontal = Space.L, vertical = Space.S),
        horizontalArrangement = Arrangement.spacedBy(Space.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tone string goes to HealthDot unchanged; InlineBanner does not check it.
        HealthDot(tone)
        // One line with an ellipsis cuts long text short, so the banner keeps a single row's
        // height.
        Text(
            text, Modifier, c.textPrimary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = NortetraTheme.type.body,
        )
    }
}

/**
 * Centered placeholder text filling the available space.
 */
@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Box alignment centers only the text block, so TextAlign.Center is needed to center each
        // wrapped line.
        Text(
            text, Modifier, NortetraTheme.colors.textSecondary,
            textAlign = TextAlign.Center,
            style = NortetraTheme.type.body,
        )
    }
}

/** Section title in secondary color. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // Headers are shown in upper case.
    Text(
        text.uppercase(), modifier.padding(horizontal = Space.L, vertical = Space.S),
        NortetraTheme.colors.textSecondary,
        style = NortetraTheme.type.section,
    )
}
