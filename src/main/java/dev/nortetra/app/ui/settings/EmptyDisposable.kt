package dev.nortetra.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned by effects that registered nothing, so disposing does nothing.
 */
internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
