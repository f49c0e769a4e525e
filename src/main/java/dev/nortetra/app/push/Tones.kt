/*
 * Lists the bundled notification sounds and the default sound for each channel, and turns a sound
 * key into a resource URI that can be used as a notification sound.
 */
package dev.nortetra.app.push

import android.content.Context
import android.net.Uri
import dev.nortetra.app.R

object Tones {
    data class Tone(val key: String, val label: String, val res: Int)

    val ALL = listOf(
        Tone("tone_critical", "Urgent pulses", R.raw.tone_critical),
        Tone("tone_high", "Two notes", R.raw.tone_high),
        Tone("tone_normal", "Marimba", R.raw.tone_normal),
        Tone("tone_info", "Tick", R.raw.tone_info),
        Tone("tone_system", "Low chime", R.raw.tone_system),
        Tone("tone_alt_bell", "Bell", R.raw.tone_alt_bell),
    )

    /** Default tone key per channel. */
    val DEFAULT_FOR_CHANNEL = mapOf(
        "critical" to "tone_critical",
        "high" to "tone_high",
        "normal" to "tone_normal",
        "info" to "tone_info",
        "system" to "tone_system",
    )

    /**
     * Builds the URI from the package name and the raw resource id. first throws
     * NoSuchElementException when no entry in ALL has the key.
     */
    fun uri(context: Context, key: String): Uri =
        Uri.parse("android.resource://${context.packageName}/${ALL.first { it.key == key }.res}")
}
