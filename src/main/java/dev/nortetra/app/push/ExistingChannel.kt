package dev.nortetra.app.push

/**
 * A notification channel as currently present on the device.
 */
data class ExistingChannel(
    val id: String,
    val sound: String?,
    val bypassDnd: Boolean,
)
