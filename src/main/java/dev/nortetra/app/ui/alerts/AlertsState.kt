package dev.nortetra.app.ui.alerts

/** Presentational snapshot for the Alerts screen. */
data class AlertsState(
    val sections: List<AlertSection> = emptyList(),
    val filters: AlertsLogic.Filters = AlertsLogic.Filters(),
    val rules: List<RuleOption> = emptyList(),
    val refreshing: Boolean = false,
    val error: String? = null,
)
