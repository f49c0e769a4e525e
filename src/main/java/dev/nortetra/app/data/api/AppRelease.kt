/*
 * Holds one app release decoded from JSON, mapping the snake_case version keys to versionCode and
 * versionName.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If sha256, size or notes are missing from the JSON, they take their defaults.
 */
@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String,
    val url: String,
    val sha256: String = "",
    val size: Long = 0,
    val notes: String = "",
)
