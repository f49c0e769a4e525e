/*
 * Checks SearchLogic's query normalising and the debounced flow of normalised queries built from a
 * StateFlow of raw input.
 */
package dev.nortetra.app.ui.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchLogicTest {
    @Test fun normaliseUppercasesTickersAndTrimsTheRest() {
        // In these cases short single-token input is uppercased, dots included. Multi-word,
        // digit-led or eleven-letter input is only trimmed, and blank input becomes empty.
        assertEquals("AAPL", SearchLogic.normalise("  aapl "))
        assertEquals("BRK.B", SearchLogic.normalise("brk.b"))
        assertEquals("apple inc", SearchLogic.normalise(" apple inc "))
        assertEquals("3m", SearchLogic.normalise("3m"))
        assertEquals("abcdefghijk", SearchLogic.normalise("abcdefghijk"))
        assertEquals("", SearchLogic.normalise("   "))
    }

    @Test fun debounceEmitsOnlyAfterAPauseAndDropsRepeatsOfTheSameQuery() {
        // Virtual time on an explicit scheduler (runTest would start Android's Main dispatcher here).
        val time = TestCoroutineScheduler()
        // StandardTestDispatcher runs launched work only when the test advances the shared
        // scheduler.
        val scope = CoroutineScope(StandardTestDispatcher(time))
        val input = MutableStateFlow("")
        val out = mutableListOf<String>()
        scope.launch { SearchLogic.debouncedQueries(input, debounceMs = 250).collect { out += it } }
        fun type(s: String, thenWaitMs: Long) { input.value = s; time.advanceTimeBy(thenWaitMs); time.runCurrent() }

        // Each change within 250 ms restarts the wait. Only "aap" survives the 251 ms pause, and
        // it is emitted normalised as AAP.
        type("a", 100); type("aa", 100); type("aap", 251)
        assertEquals(listOf("AAP"), out)
        // Normalises to AAP again, so the repeat is dropped even after a full pause.
        type(" aap ", 251)
        assertEquals(listOf("AAP"), out)
        // 249 ms is one short of the 250 ms debounce.
        type("msft", 249)
        assertEquals(listOf("AAP"), out)
        // Setting the same "msft" does not restart the timer, because MutableStateFlow ignores an
        // equal value. The further 2 ms brings the pause to 251 ms.
        type("msft", 2)
        assertEquals(listOf("AAP", "MSFT"), out)
        scope.cancel()
    }
}
