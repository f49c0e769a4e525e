package dev.nortetra.app.ui.preview

/** A canned row for offline preview content, with its sparkline series. */
data class DemoRow(
    val symbol: String,
    val name: String,
    val price: Double,
    val pct: Double,
    val relVol: Double,
    val spark: List<Double>,
    val severity: String? = null,
    val dimmed: Boolean = false,
)
