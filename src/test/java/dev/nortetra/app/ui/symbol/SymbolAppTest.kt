/*
 * Drives the symbol screen against the test server: switching timeframe while a bars load is
 * pending, the watchlist star, the related-rules list, live header prices and the chart WebView.
 * Where timing matters the server is ticked by hand. The chart is checked through Robolectric's
 * WebView shadow, which records the loaded URL and the last JavaScript evaluated.
 */
package dev.nortetra.app.ui.symbol

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import dev.nortetra.app.AppTest
import dev.nortetra.app.ui.Format
import dev.nortetra.stub.StubServer
import dev.nortetra.stub.WatchEntry
import dev.nortetra.stub.r2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SymbolAppTest : AppTest() {
    /**
     * Passes once the server's stored watchlist and the star's content description both match yes.
     */
    private fun waitForWatchlisted(yes: Boolean) = waitFor {
        server.locked { server.store.watchlist.any { it.symbol == "TSLA" } } == yes &&
            compose.onAllNodesWithContentDescription(if (yes) "Remove from watchlist" else "Add to watchlist").fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it finds.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * The text the UI should show for a ticker's price, read under the server lock and rounded
     * with r2 as the quote event sends it.
     */
    private fun price(symbol: String) = Format.price(r2(server.locked { server.market.ticker(symbol)!!.price }))
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Ticks the stand-in by hand until [condition] holds once a tick's events have landed. */
    private fun tickUntil(condition: () -> Boolean) {
        repeat(20) {
            server.tick()
            // After each tick, waits up to 500 ms and returns as soon as the condition holds; 20
            // misses fail the test.
            val until = System.currentTimeMillis() + 500
            // waitFor ends on either the condition or the deadline, so a miss moves on to the next
            // tick instead of failing.
            waitFor { condition() || System.currentTimeMillis() > until }
            if (condition()) return
        }
        throw AssertionError("not reached in 20 ticks")
    }

    /** Opens TSLA from Movers through search, as a user would. */
    private fun openTsla() {
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("tsla")
        waitForText("TSLA")
        compose.onNodeWithText("TSLA").performClick()
        waitForText("Tesla Inc.")
    }

    @Test fun aNewerTimeframeCancelsTheOlderBarsLoadWithoutAnError() {
        signIn()
        openTsla()
        // Waits for the screen's first bars load to finish, so that only the calls from the later
        // taps are in flight.
        waitFor { liveCalls("/api/symbols/TSLA/bars") == 0 }
        newerTapCancelsOlder("/api/symbols/TSLA/bars?tf=", "1m", "1D")
    }

    @Test fun starTogglesTheWatchlistRelatedRuleOpensTheEditorAndTheChartIsDriven() {
        // Ticks by hand, so that no watched quote is in flight when the symbol screen subscribes.
        server.close()
        // Restarted with an hour between automatic ticks, so quotes move only when the test ticks.
        server = StubServer(password = PASSWORD, tickMs = 3_600_000).start()
        // Seeded under the lock before sign-in, so the list is already there when the app first
        // loads it.
        server.locked { listOf("AAPL", "MSFT").forEach { server.store.watchlist += WatchEntry(it, "", System.currentTimeMillis()) } }
        signIn()
        compose.onAllNodesWithText("Watchlist").onFirst().performClick()
        waitForText("MSFT")
        // Both watchlisted prices must show before TSLA opens, so their quotes are no longer in
        // flight.
        tickUntil { shown(price("AAPL")) && shown(price("MSFT")) }
        openTsla()
        // The watchlist's live quotes leave the symbol screen's subscription alone: its header follows.
        val opened = price("TSLA")
        waitFor { shown(opened) }
        tickUntil { price("TSLA").let { it != opened && shown(it) } }

        compose.onNodeWithContentDescription("Add to watchlist").performClick()
        waitForWatchlisted(true)
        // Watchlisted, the stand-in's watchlist-scope rule is related; a tap opens its editor.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Volume surge"))
        compose.onNodeWithText("Volume surge").performClick()
        waitForText("Edit rule")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("Remove from watchlist"))
        compose.onNodeWithContentDescription("Remove from watchlist").performClick()
        waitForWatchlisted(false)

        // The chart is a WebView inside the Compose hierarchy; its shadow gives the URL it loaded.
        val wv = webView(compose.activity.window.decorView)!!
        assertEquals("file:///android_asset/chart/chart.html", shadowOf(wv).lastLoadedUrl)
        val page = app.assets.open("chart/chart.html").bufferedReader().readText()
        // The bundled page text must contain the init:, setData: and update: keys named in the
        // app's JavaScript calls.
        assertTrue(listOf("init:", "setData:", "update:").all { it in page })
        // Robolectric has no page engine: report the page loaded, then live bars reach nortetra.update.
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        // A tick's bar event reaches the chart as nortetra.update with a JSON bar object.
        tickUntil { shadowOf(wv).lastEvaluatedJavascript.orEmpty().contains("nortetra.update({\"t\":") }
        server.close()
        compose.onNodeWithText("1m").performClick()
        // With the server closed, tapping 1m still calls setData with a non-empty array tagged
        // "1m", and the failed request shows Server unreachable.
        waitFor { shadowOf(wv).lastEvaluatedJavascript.orEmpty().let { "nortetra.setData([{" in it && "], \"1m\")" in it } }
        waitForText("Server unreachable")
    }
}
