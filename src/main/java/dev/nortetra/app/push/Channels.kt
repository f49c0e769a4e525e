package dev.nortetra.app.push

import dev.nortetra.app.data.prefs.CHANNELS

/** Builds the OS channel id from a channel name and version. */
fun channelId(name: String, version: Int): String = "${name}_v$version"

/**
 * Splits an OS channel id into (name to version), or `null` if it is not one of our
 * channels: the name must be in [CHANNELS] and the version a number.
 */
fun parseChannelId(id: String): Pair<String, Int>? {
    // The last "_v" splits off the version, e.g. "critical_v7" gives ("critical", 7).
    val cut = id.lastIndexOf("_v")
    // There is no "_v" at all, or the name before it is empty.
    if (cut <= 0)
        return null
    val name = id.substring(0, cut)
    val version = id.substring(cut + 2).toIntOrNull()
    return if (version != null && name in CHANNELS) name to version else null
}
