package dev.nortetra.app.ui.symbol

import kotlinx.serialization.Serializable

/** One candle as the chart page receives it: bar time in epoch ms, then open, high, low, close, volume. */
@Serializable
internal data class ChartBar(
    val t: Long,
    val o: Double,
    val h: Double,
    val l: Double,
    val c: Double,
    val v: Double,
)
