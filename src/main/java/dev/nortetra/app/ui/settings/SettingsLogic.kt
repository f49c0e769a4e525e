package dev.nortetra.app.ui.settings

import dev.nortetra.app.data.api.AppRelease
import dev.nortetra.app.data.api.MdHealth
import dev.nortetra.app.data.api.Pctl
import dev.nortetra.app.data.api.SourceStatus
import dev.nortetra.app.data.prefs.CHANNELS
import dev.nortetra.app.data.prefs.ToneChoice
import dev.nortetra.app.push.Tones
import dev.nortetra.app.ui.Format
import kotlinx.serialization.json.JsonPrimitive

/**
 * The channel list and the label/mapping helpers that turn prefs values into the Settings
 * screen's strings. Everything here is pure — no Compose, no coroutines.
 */
object SettingsLogic {
    /** The channel list, read from prefs. */
    val channels: List<String> get() = CHANNELS

    /** "critical" -> "Critical". */
    fun channelLabel(channel: String): String =
        if (channel.isEmpty()) channel else channel[0].uppercase() + channel.substring(1)

    /** A pick's display label: each bundled tone's own [Tones.Tone.label], a system ringtone's
     *  published title, "System sound" for one we can't name, "Silent", or "Default" (no pick). */
    fun toneLabel(choice: ToneChoice?): String = when (choice) {
        null -> "Default"
        ToneChoice.Silent -> "Silent"
        is ToneChoice.Bundled -> Tones.ALL.find { it.key == choice.key }?.label ?: choice.key
        is ToneChoice.System -> choice.title.ifBlank { "System sound" }
    }

    /** Minute-of-day -> formatted hour and minute. Tolerates any value by normalising modulo 1440,
     *  so a stray or negative minute still maps to a valid time of day. */
    fun minuteOfDayToHHmm(minuteOfDay: Int): String {
        val m = ((minuteOfDay % 1440) + 1440) % 1440
        return String.format(java.util.Locale.US, "%02d:%02d", m / 60, m % 60)
    }

    /** "HH:mm" -> minute-of-day, or null when it isn't a valid time. Range-checks both parts so
     *  out-of-bounds input is rejected, not wrapped. */
    fun hhmmToMinuteOfDay(hhmm: String): Int? {
        val parts = hhmm.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /** (hour-of-day, minute) -> minute-of-day, wrapped into a valid time of day. */
    fun minuteOfDay(hour: Int, minute: Int): Int = (hour % 24) * 60 + (minute % 60)

    /** Whether [release] advertises a newer build than [currentVersionCode]. */
    fun updateAvailable(currentVersionCode: Int, release: AppRelease?): Boolean =
        release != null && release.versionCode > currentVersionCode

    /** Resolve a server path (e.g. the release asset URL) against [serverUrl]. An
     *  already-absolute URL passes through untouched. */
    fun absoluteUrl(serverUrl: String, path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else serverUrl.trimEnd('/') + if (path.startsWith("/")) path else "/$path"

    /** A source's detail line: its state, plus the source's own detail when not blank and its
     *  metrics as "key value" pairs when present. */
    fun sourceRowText(source: SourceStatus): String {
        val metricText = source.metrics?.entries
            ?.joinToString(", ") { (k, v) -> "$k ${(v as? JsonPrimitive)?.content ?: v}" }
            ?.takeIf { it.isNotBlank() }
        return listOfNotNull(
            source.state,
            source.detail.takeIf { it.isNotBlank() },
            metricText,
        ).joinToString(" · ")
    }

    /** One-line summary for the health row: configured provider ("no provider" when none),
     *  replay mode, and heartbeat age. */
    fun mdSummary(md: MdHealth): String = buildList {
        add(md.provider ?: "no provider")
        if (md.replay) add("replay")
        md.heartbeatAgeMs?.let { add("heartbeat ${Format.latency(it)}") }
    }.joinToString(" · ")

    /** "p50 / p95" off one stage bucket, or blank when the bucket is absent. */
    fun latencyRow(stage: Pctl?): String =
        if (stage == null) "" else "${Format.latency(stage.p50)} / ${Format.latency(stage.p95)}"
}
