package dev.nortetra.app.ui.settings

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

/**
 * Fires when the system DownloadManager finishes the APK download; kicks off
 * the install prompt. Registered and unregistered by AboutSection.
 */
internal class DownloadReceiver(
    private val id: Long?,
    private val state: SettingsState,
    private val downloadingState: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // The broadcast fires for every DownloadManager download, so only the matching id is
        // handled; a null id means nothing was started.
        if (id != null && completedId == id) {
            downloadingState.value = false
            // Reads release from the state captured at construction, not any later one.
            state.release?.let { rel ->
                UpdateInstaller.install(context, rel.versionName)
            }
        }
    }
}
