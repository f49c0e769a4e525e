package dev.nortetra.app.ui.movers

/** A rolling window: [value] is sent as GET /api/movers?window=..; [label] is the button text. */
data class MoversWindow(val value: String, val label: String)
