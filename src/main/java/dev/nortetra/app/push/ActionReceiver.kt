/*
 * On the mute broadcast carrying a symbol, this receiver records a mute for that symbol and
 * cancels its notifications, doing the database work on the app graph's scope.
 */
package dev.nortetra.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dev.nortetra.app.NortetraApplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Handles the one-hour mute action for a symbol's notifications. */
class ActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_MUTE) return
        val symbol = intent.getStringExtra(Notifier.EXTRA_SYMBOL) ?: return
        val graph = (context.applicationContext as NortetraApplication).appGraph
        // goAsync keeps the broadcast alive past onReceive, and finish in the finally block
        // releases it even if the mute or cancel call throws.
        val pending = goAsync()
        graph.scope.launch(Dispatchers.IO) {
            try {
                // The expiry is 60 × 60,000 ms, which is 3,600,000 ms or one hour from now.
                graph.db.mutedDao().mute(symbol, System.currentTimeMillis() + 60L * 60_000L)
                graph.notifier.cancelSymbol(symbol)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_MUTE = "dev.nortetra.app.MUTE_1H"
    }
}
