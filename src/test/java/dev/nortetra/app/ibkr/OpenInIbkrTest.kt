/*
 * Checks OpenInIbkr's URI templating and the ladder open() walks: a filled template first, then a
 * launchable app, then a browser page, and NONE when nothing starts. On the APP and BROWSER rungs
 * the symbol is also copied to the clipboard, which the test reads back; the TEMPLATE rung leaves
 * the clipboard empty.
 */
package dev.nortetra.app.ibkr

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import dev.nortetra.app.ibkr.OpenInIbkr.Rung
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenInIbkrTest {
    /**
     * templateUri trims the template and puts the URL-encoded symbol in {symbol}, with a space as
     * %20 and + and & escaped. The number goes in {conid}. It returns null for a blank template or
     * for {conid} with no conid.
     */
    @Test fun templateFillsSymbolAndConid() {
        assertEquals("ibkr://q?s=AAPL&c=265598", OpenInIbkr.templateUri(" ibkr://q?s={symbol}&c={conid} ", "AAPL", 265598))
        assertEquals("https://x/BRK%20B/BRK%20B", OpenInIbkr.templateUri("https://x/{symbol}/{symbol}", "BRK B", null))
        assertEquals("x://A%2BB%26C", OpenInIbkr.templateUri("x://{symbol}", "A+B&C", null))
        assertNull(OpenInIbkr.templateUri("   ", "AAPL", 1))
        assertNull(OpenInIbkr.templateUri("x://{conid}", "AAPL", null))
    }

    @Test fun ladderGoesTemplateThenAppThenBrowser() {
        val ctx: Application = ApplicationProvider.getApplicationContext()
        val clip = { ctx.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString() }
        assertEquals(Rung.TEMPLATE, OpenInIbkr.open(ctx, "AAPL", 265598, "ibkr://q/{conid}"))
        assertEquals("ibkr://q/265598", shadowOf(ctx).nextStartedActivity.dataString)
        assertNull(clip())

        // With no conid the template cannot be filled, and no app is registered yet, so the
        // browser rung is used.
        assertEquals(Rung.BROWSER, OpenInIbkr.open(ctx, "AAPL", null, "ibkr://q/{conid}"))
        assertEquals("https://www.interactivebrokers.com/portal/", shadowOf(ctx).nextStartedActivity.dataString)
        assertEquals("AAPL", clip())

        // Registering a launcher activity for this component makes the app rung available; with no
        // template passed, open starts that component.
        val ibkr = ComponentName("atws.app", "atws.app.Launcher")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ibkr)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(ibkr, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(Rung.APP, OpenInIbkr.open(ctx, "MSFT"))
        assertEquals(ibkr, shadowOf(ctx).nextStartedActivity.component)
        assertEquals("MSFT", clip())
    }

    @Test fun nothingToOpenGivesNone() {
        val ctx: Application = ApplicationProvider.getApplicationContext()
        // checkActivities(true) makes Robolectric fail startActivity for intents that nothing
        // resolves, so every rung fails and open returns NONE.
        shadowOf(ctx).checkActivities(true)
        assertEquals(Rung.NONE, OpenInIbkr.open(ctx, "NVDA", null, "ibkr://{symbol}"))
    }
}
