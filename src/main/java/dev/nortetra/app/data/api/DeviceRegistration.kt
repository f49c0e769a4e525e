/*
 * Bundles a token, label and app version into one kotlinx-serialized record.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only appVersion is renamed when serialized, to app_version.
 */
@Serializable
data class DeviceRegistration(
    val token: String,
    val label: String,
    @SerialName("app_version") val appVersion: String,
)
