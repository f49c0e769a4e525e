/*
 * Runs the movers screen in the full app and reads each row's texts straight from the semantics
 * tree. The tests check the columns, the Day math against the server's previous close, the Losers
 * sign, the Halts reason column, opening a symbol, cancellation of an older window load, and the
 * offline banner.
 */
package dev.nortetra.app.ui.movers

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.nortetra.app.AppTest
import dev.nortetra.stub.Halt
import dev.nortetra.stub.MINUTE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class MoversAppTest : AppTest() {
    /** Texts of the mover rows on screen: symbol, name, price, change[, metric]. */
    private fun rows(): List<List<String>> = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        .filter { it.firstOrNull() in server.market.tickers.keys }

    /**
     * Undoes display formatting before parsing: it drops grouping commas and "%" and turns the
     * Unicode minus into "-".
     */
    private fun num(s: String) = s.replace(",", "").replace('\u2212', '-').trimEnd('%').toDouble()

    @Test fun tabsAndWindowsShowRowsAndATapOpensTheSymbol() {
        signIn()
        // onFirst because more than one node can carry the text "Movers".
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        waitFor { rows().isNotEmpty() }
        val top = rows().first()
        assertEquals(server.market.ticker(top[0])!!.info.name, top[1])
        // The top gainer has a grouped two-decimal price, a "+" change, and relative volume ending
        // in "×".
        assertTrue(top[2].matches(Regex("[\\d,]+\\.\\d{2}")) && top[3].startsWith("+") && top[4].endsWith("\u00D7"))

        // Day: each change is the move from the previous close to the row's own price.
        compose.onNodeWithText("Day").performClick()
        waitFor {
            // The 0.06-point tolerance absorbs the rounding of the shown price and percent. The
            // expected value is (price / prevClose − 1) × 100.
            rows().let { r -> r.isNotEmpty() && r.all { abs(num(it[3]) - (num(it[2]) / server.market.ticker(it[0])!!.info.prevClose - 1) * 100) < 0.06 } }
        }
        compose.onNodeWithText("Losers").performClick()
        // Every loser's change starts with the Unicode minus.
        waitFor { rows().let { r -> r.isNotEmpty() && r.all { it[3].startsWith("\u2212") } } }

        server.locked {
            val tk = server.market.ticker("GME")!!
            val now = System.currentTimeMillis()
            // A ten-minute halt with reason T1 is set under the server lock and added to the
            // ticker's history.
            tk.halt = Halt("T1", now, now + 10 * MINUTE).also { tk.halts += it }
        }
        compose.onNodeWithText("Halts").performClick()
        // On the Halts tab the last text of a row is the halt reason.
        waitFor { rows().any { it[0] == "GME" && it.last() == "T1" } }

        compose.onNodeWithText("GameStop Corp.").performClick()
        waitFor { compose.onAllNodesWithContentDescription("Add to watchlist").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aNewerWindowCancelsTheOlderLoadWithoutAnError() {
        signIn()
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        // Waits until no movers call is in flight, so the later check sees only the taps that
        // follow.
        waitFor { rows().isNotEmpty() && liveCalls("/api/movers") == 0 }
        newerTapCancelsOlder("/api/movers?window=", "1m", "15m")
    }

    @Test fun unreachableServerShowsTheBannerAndKeepsTheRows() {
        signIn()
        compose.onAllNodesWithText("Movers").onFirst().performClick()
        waitFor { rows().isNotEmpty() }
        server.close()
        // The losers' sparklines are not cached yet: their fetch fails.
        compose.onNodeWithText("Losers").performClick()
        compose.onNodeWithText("15m").performClick()
        waitForText("Server unreachable")
        // The failed load shows the banner without clearing the rows already shown.
        assertTrue(rows().isNotEmpty())
    }
}
