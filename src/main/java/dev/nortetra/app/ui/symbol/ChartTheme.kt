package dev.nortetra.app.ui.symbol

import kotlinx.serialization.Serializable

/** Colors and font used to render the symbol chart. */
@Serializable
internal data class ChartTheme(
    val bg: String,
    val text: String,
    val grid: String,
    val up: String,
    val down: String,
    val accent: String,
    val sevCritical: String,
    val sevHigh: String,
    val sevNormal: String,
    val sevInfo: String,
    val font: String = "Roboto, Helvetica, Arial, sans-serif",
)
