/*
 * Wraps an alert row in a Material 3 swipe box so that swiping from end to start acknowledges the
 * alert instead of removing the row. The state's confirmValueChange calls the latest onAck and
 * rejects every target value, so the row is never left dismissed, and start-to-end swiping is
 * turned off. A check icon is drawn behind the row only while the drag heads end to start.
 */
package dev.nortetra.app.ui.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space
import java.time.ZoneId

/**
 * Alert row that can be swiped from end to start to acknowledge it.
 */
@Composable
fun AlertSwipeRow(
    alert: AlertEntity,
    nowMillis: Long,
    zone: ZoneId,
    onAck: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = NortetraTheme.colors
    // The confirm lambda is handed to remembered swipe state, so reading onAck through this
    // updated holder makes a swipe call the onAck from the most recent composition rather than a
    // stale one.
    val currentOnAck by rememberUpdatedState(onAck)
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                // Acknowledge instead of dismissing; the swipe always snaps back.
                currentOnAck()
                false
            } else {
                // Other targets, such as a start-to-end value, are rejected as well, so no swipe
                // changes the settled state.
                false
            }
        },
    )

    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.surface)
                        .padding(end = Space.L),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "Acknowledge",
                        tint = colors.accent,
                    )
                }
            }
        },
        modifier = modifier,
    ) {
        AlertRow(
            alert,
            nowMillis,
            zone,
            onClick,
            // Opaque background so the swipe background does not show
            // through the row while swiping.
            modifier = Modifier.background(colors.bg),
        )
    }
}
