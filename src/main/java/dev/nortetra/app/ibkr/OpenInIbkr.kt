package dev.nortetra.app.ibkr

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import java.net.URLEncoder

/**
 * Open the IBKR Mobile app focused on a trade, with graceful fallback.
 *
 * The symbol (and conid) are passed on a user-configurable, best-effort URI template. When no
 * template is set or it doesn't resolve, we fall back to copying the symbol + launching the app so
 * the user pastes it into IBKR's search.
 *
 * Fallback ladder:
 *  1. template set → fire it, done.                                        ([Rung.TEMPLATE])
 *  2. IBKR Mobile installed → copy symbol to clipboard **only** and launch (so paste works
 *     immediately in the search field) — no Client Portal page opens.        ([Rung.APP])
 *  3. IBKR Mobile NOT installed → copy to clipboard + open the IBKR Client Portal
 *     (https://www.interactivebrokers.com/portal/) in the browser.
 *     ([Rung.BROWSER])
 *  4. nothing can handle it → [Rung.NONE].
 */
object OpenInIbkr {

    /** Destination used when IBKR Mobile is absent — the Client Portal. */
    internal const val PORTAL = "https://www.interactivebrokers.com/portal/"

    /** IBKR Mobile's package name. */
    internal const val PACKAGE = "atws.app"

    /**
     * Reports which fallback step actually ran.
     */
    enum class Rung { TEMPLATE, APP, BROWSER, NONE }

    /**
     * Resolve [template] into a concrete URI string by substituting `{symbol}` and `{conid}`.
     *
     * Returns null when the template is blank, or when it contains `{conid}` but no [conid] is
     * available — i.e. when we can't produce a working link. `{symbol}` is URL-encoded (spaces as
     * `%20` for space-sensitive tickers like `BRK B`).
     */
    fun templateUri(template: String, symbol: String, conid: Long?): String? {
        val t = template.trim()
        if (t.isEmpty()) return null
        // Return null rather than emit a link with an empty conid.
        if (t.contains("{conid}") && conid == null) return null
        // URLEncoder uses form encoding, where a space becomes "+". A literal "+" is already "%2B"
        // at this point, so only spaces are rewritten: "BRK B" becomes "BRK%20B".
        val sym = URLEncoder.encode(symbol, "UTF-8").replace("+", "%20")
        // Whenever {conid} appears, conid is non-null by now. The "" fallback only feeds a replace
        // that matches nothing.
        return t.replace("{symbol}", sym).replace("{conid}", conid?.toString() ?: "")
    }

    fun open(
        context: Context,
        symbol: String,
        conid: Long? = null,
        template: String = "",
    ): Rung {
        // 1. User configured an IBKR trade link → fire it.
        templateUri(template, symbol, conid)?.let { uri ->
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // TEMPLATE is returned only after a successful start. ActivityNotFoundException
                // falls through to the app and browser steps.
                return Rung.TEMPLATE
            } catch (_: ActivityNotFoundException) {
                // fall through
            }
        }

        val pm = context.packageManager

        // 2. IBKR Mobile installed → copy symbol only, launch the app (no Client Portal page). The
        //    user pastes the ticker straight into IBKR Mobile's search field.
        pm.getLaunchIntentForPackage(PACKAGE)?.let { launch ->
            copy(context, symbol)
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Toast.makeText(context, "$symbol copied — paste into IBKR search", Toast.LENGTH_LONG)
                .show()
            return Rung.APP
        }

        // 3. IBKR Mobile NOT installed → copy + open the Client Portal in the browser.
        return try {
            // The copy runs before the browser start, so the clipboard holds the symbol even when
            // NONE is returned.
            copy(context, symbol)
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PORTAL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Toast.makeText(
                context,
                "IBKR Mobile not installed — $symbol copied, opening Client Portal",
                Toast.LENGTH_LONG,
            ).show()
            Rung.BROWSER
        } catch (_: ActivityNotFoundException) {
            // 4. Nowhere to go at all.
            Rung.NONE
        }
    }

    /**
     * If the clipboard service is unavailable, nothing is copied and no error is raised.
     */
    private fun copy(context: Context, symbol: String) {
        context
            .getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("symbol", symbol))
    }
}
