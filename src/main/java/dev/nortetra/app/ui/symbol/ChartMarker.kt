package dev.nortetra.app.ui.symbol

import kotlinx.serialization.Serializable

/** One signal marker as the chart page receives it: time in epoch ms, kind, severity and label. */
@Serializable
internal data class ChartMarker(
    val t: Long,
    val kind: String,
    val severity: String?,
    val text: String,
)
