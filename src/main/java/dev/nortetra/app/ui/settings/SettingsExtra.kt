package dev.nortetra.app.ui.settings

import dev.nortetra.app.data.api.AppRelease
import dev.nortetra.app.data.api.LatencyStats

/** Everything Settings shows beyond the core prefs: latency and update state. */
internal data class SettingsExtra(
  val latency: LatencyStats? = null,
  val latencyBusy: Boolean = false,
  val latencyError: String? = null,
  val release: AppRelease? = null,
  val checkingUpdate: Boolean = false,
  val updateError: String? = null,
)
