/*
 * Acts as a launch-only activity: it reads a symbol and optional conid from its extras, takes the
 * current IBKR template from the app's prefs state, hands them to OpenInIbkr.open, and finishes at
 * once. Callers build the intent through the companion intent() helper.
 */
package dev.nortetra.app.ibkr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import dev.nortetra.app.NortetraApplication

/**
 * Reads the configured IBKR template from prefs at launch time and opens IBKR for the passed
 * symbol (and optional conid), then finishes.
 */
class IbkrLaunchActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val symbol = intent.getStringExtra(EXTRA_SYMBOL)
        if (symbol != null) {
            val graph = (application as NortetraApplication).appGraph
            val prefs = graph.prefs.state.value
            val conidRaw = intent.getLongExtra(EXTRA_CONID, -1L)
            // A missing conid extra reads as -1, so any value of zero or below becomes null, and a
            // template containing {conid} then fails to resolve.
            val conid = if (conidRaw > 0L) conidRaw else null
            OpenInIbkr.open(this, symbol, conid, prefs.ibkrTemplate)
        }
        // Runs even when the symbol extra is missing, so the activity never stays on screen.
        finish()
    }

    companion object {
        const val EXTRA_SYMBOL = "symbol"
        const val EXTRA_CONID = "conid"

        fun intent(context: Context, symbol: String, conid: Long? = null): Intent =
            Intent(context, IbkrLaunchActivity::class.java).apply {
                putExtra(EXTRA_SYMBOL, symbol)
                if (conid != null) putExtra(EXTRA_CONID, conid)
                // NEW_TASK lets this intent start from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
    }
}
