package dev.nortetra.app.ui.alerts

import dev.nortetra.app.data.db.AlertEntity

/** A titled group of alerts. */
data class AlertSection(
    /** Display label. */
    val title: String,
    /** Alerts in this group. */
    val items: List<AlertEntity>,
)
