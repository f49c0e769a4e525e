/*
 * Holds one mover row decoded by kotlinx.serialization, with optional numeric metrics and halt
 * timestamps.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only s lacks a default, so decoding requires just that key; haltedAt and resumedAt read the
 * snake_case keys.
 */
@Serializable
data class MoverRow(
    val s: String,
    val n: String = "",
    val p: Double? = null,          // last price
    val c: Double? = null,          // change in percent
    val rv: Double? = null,         // relative volume
    val dv: Double? = null,         // dollar volume
    val h: Boolean = false,         // halted flag
    val reason: String? = null,
    @SerialName("halted_at") val haltedAt: Long? = null,
    @SerialName("resumed_at") val resumedAt: Long? = null,
)
