package dev.nortetra.app.ui.symbol

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import dev.nortetra.app.data.api.Marker
import dev.nortetra.app.ui.theme.NortetraColors
import dev.nortetra.app.ui.theme.NortetraTheme
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

const val CHART_HEIGHT_DP = 300

/**
 * encodeDefaults makes fields left at their default values still appear in the JSON, so the page
 * always receives every field.
 */
private val chartJson = Json { encodeDefaults = true }

/**
 * The candlestick + signal-marker chart, rendered by a bundled HTML page inside a WebView.
 *
 * The page is loaded from the app's assets via file://; network loads are blocked and
 * content:// access is off, so the page can only use what ships inside the APK.
 * DOM storage is off as well, since nothing on the chart page uses it.
 *
 * No @JavascriptInterface is registered: data flows one way, from Kotlin into the page via
 * evaluateJavascript.
 */
@Composable
fun PriceChart(
    bars: List<List<Double>>,
    markers: List<Marker>,
    liveBar: List<Double>?,
    tf: String,
    modifier: Modifier = Modifier,
) {
    val colors = NortetraTheme.colors
    // Re-encode the palette only when the theme colors change.
    val themeJson = remember(colors) {
        // themeJson is a JSON object literal, which is valid as a JavaScript argument.
        chartJson.encodeToString(toChartTheme(colors))
    }

    var webView by remember { mutableStateOf<WebView?>(null) }
    var domReady by remember { mutableStateOf(false) }

    // factory runs once per AndroidView lifecycle; later values reach the page through the
    // effects below, not through this block.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                // blocks network loads outright; the chart page itself is a file:// asset and
                // still loads
                settings.blockNetworkLoads = true
                settings.allowFileAccess = true
                // content:// stays unreachable from the page
                settings.allowContentAccess = false
                // Until the page paints its own background, whatever is behind the composable
                // shows through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)

                // Forwards the page's console output to logcat.
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                        Log.d("NortetraChart", "${m.messageLevel()} ${m.sourceId()}:${m.lineNumber()} ${m.message()}")
                        // Returning true marks the message as handled, so the WebView does not log
                        // it a second time.
                        return true
                    }
                }

                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        domReady = true
                    }
                }

                loadUrl("file:///android_asset/chart/chart.html")
                webView = this
            }
        },
        modifier = modifier.fillMaxWidth().height(CHART_HEIGHT_DP.dp),
        // Nothing to update here; data is pushed by the effects below.
        update = {},
    )

    // rememberUpdatedState so the page-ready effect below pushes the latest bars/markers/tf
    // without restarting whenever they change.
    val barsState = rememberUpdatedState(bars)
    val markersState = rememberUpdatedState(markers)
    val tfState = rememberUpdatedState(tf)

    // Page loaded → install palette + current data.
    LaunchedEffect(domReady, themeJson) {
        // Effects can start before onPageFinished. Calling nortetra before the page script has loaded
        // would only log an error, so these effects wait for domReady.
        if (!domReady) return@LaunchedEffect
        val wv = webView ?: return@LaunchedEffect
        js(wv, "nortetra.init($themeJson)")
        // These values come through the update states, so the latest data is pushed even if it
        // changed before the page finished loading.
        pushData(wv, barsState.value, markersState.value, tfState.value)
    }

    // Data / timeframe change → push once.
    LaunchedEffect(domReady, bars, markers, tf) {
        if (!domReady) return@LaunchedEffect
        val wv = webView ?: return@LaunchedEffect
        pushData(wv, bars, markers, tf)
    }

    // Live-tail update of the current bar.
    LaunchedEffect(domReady, liveBar) {
        // A null live bar sends nothing, so the last bar pushed stays on the chart.
        if (liveBar == null) return@LaunchedEffect
        if (!domReady) return@LaunchedEffect
        // liveBar must hold at least six numbers, or indexing throws. The first is the bar time,
        // truncated to Long (1.7e12 becomes 1700000000000).
        val b = ChartBar(liveBar[0].toLong(), liveBar[1], liveBar[2], liveBar[3], liveBar[4], liveBar[5])
        val barJson = chartJson.encodeToString(b)
        val wv = webView ?: return@LaunchedEffect
        js(wv, "nortetra.update($barJson)")
    }
}

/**
 * Each row must have at least six entries in the same layout as liveBar: time, then five numbers
 * that pass through unchanged.
 */
private fun List<List<Double>>.toChartBars(): List<ChartBar> =
    map { ChartBar(it[0].toLong(), it[1], it[2], it[3], it[4], it[5]) }

private fun List<Marker>.toChartMarkers(): List<ChartMarker> =
    map { ChartMarker(it.t, it.kind, it.severity, it.text) }

private fun pushData(
    webView: WebView,
    bars: List<List<Double>>,
    markers: List<Marker>,
    tf: String,
) {
    // Empty lists encode as [] and are still sent to setData.
    val barsJson = chartJson.encodeToString(bars.toChartBars())
    val markersJson = chartJson.encodeToString(markers.toChartMarkers())
    // tf is JSON-encoded so it lands in the script as a quoted, escaped string literal.
    js(
        webView,
        "nortetra.setData(${barsJson}, ${markersJson}, ${chartJson.encodeToString(tf)})",
    )
}

/**
 * Runs [code] in the page. Any value embedded in [code] must already be JSON-encoded.
 * A runtime error thrown by the page script is caught and reported to the console
 * (and from there to logcat) instead of going unnoticed.
 */
private fun js(webView: WebView, code: String) {
    // e.stack is used when present; otherwise the thrown value itself is logged.
    val wrapped = "try { $code } catch (e) { " +
        "console.error('nortetra bridge: ' + (e && e.stack || e)); }"
    webView.evaluateJavascript(wrapped, null)
}

// ---- theme payload -------------------------------------------------------------------------

private fun toChartTheme(c: NortetraColors) = ChartTheme(
    bg = c.surface.toHex(),
    text = c.textPrimary.toHex(),
    grid = c.outline.toHex(),
    up = c.up.toHex(),
    down = c.down.toHex(),
    accent = c.accent.toHex(),
    sevCritical = c.sevCritical.toHex(),
    sevHigh = c.sevHigh.toHex(),
    sevNormal = c.sevNormal.toHex(),
    sevInfo = c.sevInfo.toHex(),
)

// Color as "#RRGGBB", alpha dropped.
private fun Color.toHex(): String =
    "#%06X".format(this.toArgb() and 0xFFFFFF)
