/*
 * Plays short previews of notification tones, either a bundled sound by key through a MediaPlayer
 * or a system ringtone by URI. Both play methods call stop() first, so only one player is held at
 * a time, and stop() silences and clears both.
 */
package dev.nortetra.app.ui.settings

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri

import dev.nortetra.app.push.Tones

internal class TonePreviewPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var ringtone: Ringtone? = null

    /** Plays a bundled tone by key. */
    fun playBundled(key: String) {
        stop()
        val mp = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        // Errors in setting the source, preparing or starting are swallowed, but the player is
        // still stored so stop() later releases it.
        runCatching {
            mp.setDataSource(context, Tones.uri(context, key))
            mp.setOnCompletionListener { it.release() }
            mp.prepare()
            mp.start()
        }
        mediaPlayer = mp
    }

    /** Plays a system ringtone by URI. */
    fun playSystem(uri: Uri) {
        stop()
        // If the lookup throws, r is null, nothing plays and ringtone stays null.
        val r = runCatching { RingtoneManager.getRingtone(context, uri) }.getOrNull()
        r?.play()
        ringtone = r
    }

    /** Silences whatever is currently playing and clears state. */
    fun stop() {
        mediaPlayer?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            mp.release()
        }
        mediaPlayer = null

        ringtone?.let { r ->
            runCatching { if (r.isPlaying) r.stop() }
        }
        ringtone = null
    }
}
