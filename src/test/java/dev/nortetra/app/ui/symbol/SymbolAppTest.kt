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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SymbolAppTest : AppTest() {
    private fun waitForWatchlisted(yes: Boolean) = waitFor {
        server.locked { server.store.watchlist.any { it.symbol == "TSLA" } } == yes &&
            compose.onAllNodesWithContentDescription(if (yes) "Remove from watchlist" else "Add to watchlist").fetchSemanticsNodes().isNotEmpty()
    }

    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @Test fun starTogglesTheWatchlistRelatedRuleOpensTheEditorAndTheChartIsDriven() {
        signIn()
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("tsla")
        waitForText("TSLA")
        compose.onNodeWithText("TSLA").performClick()
        waitForText("Tesla Inc.")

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

        val wv = webView(compose.activity.window.decorView)!!
        assertEquals("file:///android_asset/chart/chart.html", shadowOf(wv).lastLoadedUrl)
        val page = app.assets.open("chart/chart.html").bufferedReader().readText()
        assertTrue(listOf("init:", "setData:", "update:").all { it in page })
        // Robolectric has no page engine: report the page loaded, then live bars reach nortetra.update.
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        waitFor { shadowOf(wv).lastEvaluatedJavascript.orEmpty().contains("nortetra.update({\"t\":") }
        server.close()
        compose.onNodeWithText("1m").performClick()
        waitFor { shadowOf(wv).lastEvaluatedJavascript.orEmpty().let { "nortetra.setData([{" in it && "], \"1m\")" in it } }
        waitForText("Server unreachable")
    }
}
