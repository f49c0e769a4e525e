/*
 * Checks the pure drag-reorder helpers: which slot a dragged row lands in, and how the list is
 * rebuilt.
 */
package dev.nortetra.app.ui.watchlist

import org.junit.Assert.assertEquals
import org.junit.Test

class WatchlistLogicTest {
    @Test fun targetIndexChangesSlotPastHalfARowAndStaysInTheList() {
        // The slot changes only past half a row: 72 / 2 = 36, so an offset of 35 stays at 2 and 40
        // moves to 3.
        assertEquals(2, WatchlistLogic.targetIndex(from = 2, offsetPx = 35f, itemHeightPx = 72f, size = 5))
        assertEquals(3, WatchlistLogic.targetIndex(from = 2, offsetPx = 40f, itemHeightPx = 72f, size = 5))
        assertEquals(0, WatchlistLogic.targetIndex(from = 2, offsetPx = -150f, itemHeightPx = 72f, size = 5))
        // Large offsets clamp to 0 and to size - 1 = 4.
        assertEquals(0, WatchlistLogic.targetIndex(from = 1, offsetPx = -500f, itemHeightPx = 72f, size = 5))
        assertEquals(4, WatchlistLogic.targetIndex(from = 3, offsetPx = 500f, itemHeightPx = 72f, size = 5))
    }

    @Test fun movedTakesTheItemOutAndPutsItBack() {
        val list = listOf("A", "B", "C", "D")
        // moved takes the item out and reinserts it at the target index, returning a new list and
        // leaving the input unchanged.
        assertEquals(listOf("C", "A", "B", "D"), WatchlistLogic.moved(list, 2, 0))
        assertEquals(listOf("B", "C", "A", "D"), WatchlistLogic.moved(list, 0, 2))
        assertEquals(list, WatchlistLogic.moved(list, 1, 1))
        assertEquals(listOf("A", "B", "C", "D"), list)
    }
}
