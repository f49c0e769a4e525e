/*
 * Shows the watchlist as a pull-to-refresh list whose rows can be swiped away or long-press
 * dragged into a new order. WatchlistScreen reads its data from the view model's state, but draws
 * rows from a local copy in `order` so a drag can reshuffle them without waiting for storage. Drag
 * gestures start in WatchlistRow's handle and are passed up as callbacks. The screen's closures
 * then update `dragging`, `dragOffsetPx` and `order` using WatchlistLogic. Release sends the final
 * symbol order to `vm.reorder`, while cancel restores `state.items`.
 */
package dev.nortetra.app.ui.watchlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import dev.nortetra.app.ui.graphViewModel
import dev.nortetra.app.data.db.WatchlistEntity
import dev.nortetra.app.ui.Format
import dev.nortetra.app.ui.components.EmptyState
import dev.nortetra.app.ui.components.InlineBanner
import dev.nortetra.app.ui.components.SymbolRow
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * Watchlist screen with pull-to-refresh and swipe-to-remove rows.
 *
 * Reorder is a long-press drag on the handle. While dragging, the display list
 * follows the finger; the new order is persisted once, on release.
 */
@Composable
fun WatchlistScreen(
    onOpenSymbol: (String) -> Unit,
    onSearch: () -> Unit,
    vm: WatchlistViewModel = graphViewModel { WatchlistViewModel(it) },
    modifier: Modifier = Modifier,
) {
    // Each new state emission recomposes the screen, which re-runs the effect below whenever
    // `state.items` changes.
    val state by vm.state.collectAsState()
    val density = LocalDensity.current
    // The drag math turns finger travel into row steps using this single height, converted once
    // per density.
    val itemHeightPx = with(density) { Space.rowHeightTwoLine.toPx() }

    // Drag-reorder working state.
    val order = remember { mutableStateOf(state.items) }
    // Holds the symbol of the row being dragged, or null when none is. It decides which row is
    // translated and whether external updates may overwrite `order`.
    var dragging by remember { mutableStateOf<String?>(null) }
    // Finger travel in pixels since the drag began, reduced by one row height per slot the item
    // has already moved.
    var dragOffsetPx by remember { mutableStateOf(0f) }
    // Adopt external list changes only while no drag is in progress.
    LaunchedEffect(state.items) {
        // `remember` captured only the first list, so this effect is what keeps `order` in step
        // with later emissions. Skipping updates mid-drag stops a refresh from yanking rows out
        // from under the finger.
        if (dragging == null) order.value = state.items
    }

    Column(modifier = modifier.fillMaxSize()) {
        // The whole header row, not just the icon, opens search.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSearch)
                .padding(horizontal = Space.L, vertical = Space.S),
            horizontalArrangement = Arrangement.spacedBy(Space.S),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                tint = NortetraTheme.colors.accent,
            )
            // The icon has no content description, so this label is what accessibility services
            // read for the row.
            Text("Add symbols", color = NortetraTheme.colors.accent, style = NortetraTheme.type.label)
        }

        // The banner appears only while `state.error` is non-null and sits above the list, so it
        // does not scroll away.
        state.error?.let { InlineBanner(it, "down", Modifier.fillMaxWidth()) }

        // The spinner follows `state.loading`, so it stays visible until the view model clears
        // that flag after `refresh`.
        PullToRefreshBox(
            isRefreshing = state.loading,
            onRefresh = vm::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The empty check uses the local order, which matches `state.items` whenever no drag
            // is active.
            if (order.value.isEmpty()) {
                EmptyState("Add symbols with search", Modifier.fillMaxSize())
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by symbol keeps each row's swipe state and gesture detector attached
                    // to the same entry as rows are reordered. Symbols must be unique, since
                    // LazyColumn rejects duplicate keys.
                    items(order.value, key = { it.symbol }) { entity ->
                        WatchlistRow(
                            entity = entity,
                            spark = state.sparks[entity.symbol],
                            isDragging = dragging == entity.symbol,
                            dragOffsetPx = dragOffsetPx,
                            onClick = { onOpenSymbol(entity.symbol) },
                            onRemove = { vm.remove(entity.symbol) },
                            onDragStart = {
                                dragging = entity.symbol
                                dragOffsetPx = 0f
                            },
                            onDragBy = { dy ->
                                dragOffsetPx += dy
                                val from = order.value.indexOfFirst { it.symbol == dragging }
                                if (from >= 0) {
                                    val to = WatchlistLogic.targetIndex(
                                        from, dragOffsetPx, itemHeightPx, order.value.size,
                                    )
                                    // Example with a 100 px row height: if the row moves from
                                    // index 2 to 3 at an offset of 130, the offset becomes 130 −
                                    // 100 = 30, measured from the new slot.
                                    if (to != from) {
                                        order.value = WatchlistLogic.moved(order.value, from, to)
                                        // Keep the dragged item under the
                                        // finger by compensating the offset
                                        // for the row that silently moved
                                        // into its slot.
                                        dragOffsetPx -= (to - from) * itemHeightPx
                                    }
                                }
                            },
                            onDragEnd = {
                                dragging = null
                                dragOffsetPx = 0f
                                vm.reorder(order.value.map { it.symbol })
                            },
                            onDragCancel = {
                                dragging = null
                                dragOffsetPx = 0f
                                // A cancelled drag saves nothing: the stored order comes back.
                                order.value = state.items
                            },
                        )
                        // The divider is emitted inside each keyed item, so it moves along with
                        // its row.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = Space.dividerInset),
                            thickness = Space.dividerThickness,
                            color = NortetraTheme.colors.outline,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one entry and reports gestures upward through callbacks. It applies `dragOffsetPx` only
 * when `isDragging` is true, so every other row ignores the shared offset.
 */
@Composable
private fun WatchlistRow(
    entity: WatchlistEntity,
    spark: List<Double>?,
    isDragging: Boolean,
    dragOffsetPx: Float,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onDragStart: () -> Unit,
    onDragBy: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onDragCancel: () -> Unit,
) {
    // Returning true only for an end-to-start settle means removal runs once the swipe is
    // confirmed. Any other target returns false, which leaves the row in place.
    val dismiss = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it == SwipeToDismissBoxValue.EndToStart) {
                onRemove()
                true
            } else false
        },
    )
    // With start-to-end dismissal off, only an end-to-start swipe reveals the delete background.
    SwipeToDismissBox(
        state = dismiss,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        backgroundContent = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(NortetraTheme.colors.downFlash),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The icon is aligned to the end, so it shows from the side the row slides away
                // from.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "Remove ${entity.symbol}",
                    tint = NortetraTheme.colors.down,
                    modifier = Modifier.padding(end = Space.L),
                )
            }
        },
    ) {
        // The opaque surface hides the red background until the row is swiped. `graphicsLayer`
        // shifts only the drawing, so neighbouring rows keep their layout while this one follows
        // the finger.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(NortetraTheme.colors.surface)
                .graphicsLayer { translationY = if (isDragging) dragOffsetPx else 0f },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` gives the symbol row all space left after the handle. The
            // relative-volume metric is shown only when `relVol` is non-null.
            SymbolRow(
                symbol = entity.symbol,
                name = entity.name,
                price = entity.price,
                changePct = entity.chgPct,
                metric = entity.relVol?.let(Format::relVol),
                spark = spark,
                modifier = Modifier.weight(1f),
                onClick = onClick,
            )
            // Only the handle carries the drag detector, so a long press elsewhere on the row
            // still goes to the symbol row.
            Icon(
                imageVector = Icons.Filled.DragHandle,
                contentDescription = "Reorder ${entity.symbol}",
                tint = NortetraTheme.colors.textTertiary,
                modifier = Modifier
                    .padding(end = Space.L)
                    .pointerInput(entity.symbol) {
                        // Keying `pointerInput` by symbol restarts the detector if the row is
                        // reused for a different entry. Consuming each change keeps the list from
                        // scrolling on the same movement, and only the vertical component is
                        // forwarded.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { onDragStart() },
                            onDragEnd = { onDragEnd() },
                            onDragCancel = { onDragCancel() },
                            onDrag = { change, amount ->
                                change.consume()
                                onDragBy(amount.y)
                            },
                        )
                    },
            )
        }
    }
}
