package dev.nortetra.app.ui.settings

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: DownloadReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver)
    }
}
