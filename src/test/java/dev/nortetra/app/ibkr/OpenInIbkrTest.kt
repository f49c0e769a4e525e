package dev.nortetra.app.ibkr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OpenInIbkrTest {
    @Test fun templateFillsSymbolAndConid() {
        assertEquals("ibkr://q?s=AAPL&c=265598", OpenInIbkr.templateUri(" ibkr://q?s={symbol}&c={conid} ", "AAPL", 265598))
        assertEquals("https://x/BRK%20B/BRK%20B", OpenInIbkr.templateUri("https://x/{symbol}/{symbol}", "BRK B", null))
        assertEquals("x://A%2BB%26C", OpenInIbkr.templateUri("x://{symbol}", "A+B&C", null))
        assertNull(OpenInIbkr.templateUri("   ", "AAPL", 1))
        assertNull(OpenInIbkr.templateUri("x://{conid}", "AAPL", null))
    }
}
