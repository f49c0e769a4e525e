/*
 * Models a notification sound as silent, a bundled key, or a system URI with a title, and
 * round-trips each through a prefixed string form.
 */
package dev.nortetra.app.data.prefs

import java.net.URLDecoder
import java.net.URLEncoder

/** What sound to play for a notification. */
sealed interface ToneChoice {
    data object Silent : ToneChoice
    data class Bundled(val key: String) : ToneChoice
    data class System(val uri: String, val title: String) : ToneChoice

    fun encode(): String = when (this) {
        Silent -> "silent"
        is Bundled -> "bundled:$key"
        is System -> "uri:" + URLEncoder.encode(title, "UTF-8") + "|" + uri
    }

    companion object {
        fun decode(s: String?): ToneChoice? = when {
            s == null -> null
            s == "silent" -> Silent
            s.startsWith("bundled:") -> Bundled(s.removePrefix("bundled:"))
            s.startsWith("uri:") -> {
                // The limit of 2 splits at the first bar only; the title was URL-encoded so it
                // holds no bar, while the URI may contain one.
                val rest = s.removePrefix("uri:").split("|", limit = 2)
                // Without a bar, decoding yields null rather than throwing.
                if (rest.size == 2) System(rest[1], URLDecoder.decode(rest[0], "UTF-8")) else null
            }
            else -> null
        }
    }
}
