/*
 * Holds one shared composable lambda each for three lazy-list section headers and a row label, so
 * every use passes the same instance rather than building a new lambda.
 */
package dev.nortetra.app.ui.symbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.nortetra.app.ui.components.SectionHeader

internal object ComposableSingletons {
    val todayHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Today")
    }

    val recentAlertsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Recent alerts")
    }

    val rulesHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Rules")
    }

    /**
     * Takes a RowScope receiver instead of LazyItemScope, so it fits row-content slots, not list
     * items.
     */
    val openInIbkrLabel: @Composable RowScope.() -> Unit = {
        Text("Open in IBKR")
    }
}
