package dev.nortetra.app.ui.watchlist

import kotlin.math.roundToInt

/** Pure drag-reorder helpers for the watchlist. */
object WatchlistLogic {

    /**
     * The slot the dragged row at [from] lands in after moving [offsetPx] (rows [itemHeightPx]
     * tall): it changes slot once past half a row, and stays within the [size] rows.
     */
    fun targetIndex(from: Int, offsetPx: Float, itemHeightPx: Float, size: Int): Int =
        (from + (offsetPx / itemHeightPx).roundToInt()).coerceIn(0, size - 1)

    /** [list] with the item at [from] taken out and put back at [to]. */
    fun <T> moved(list: List<T>, from: Int, to: Int): List<T> =
        list.toMutableList().apply { add(to, removeAt(from)) }
}
