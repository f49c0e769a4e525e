/*
 * Wraps a remote JSON HTTP API in suspend functions. Each endpoint method builds a URL with url()
 * and a Request with request(). It runs the request through execute() on the IO dispatcher, then
 * decodes the body with call() or returns it raw. The base URL and token are read through lambdas
 * on every request, so changes apply from the next call on. Non-2xx responses surface as
 * ApiException, and health() also feeds the shared ClockOffset with its timing.
 */
package dev.nortetra.app.data.api

import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Minimal REST client. Requests carry a bearer token when one is available; non-2xx responses
// become ApiException.
class NortetraApi(
    private val baseUrl: () -> String,
    private val token: () -> String?,
    // Clock sync, sampled from each /api/health response.
    val clock: ClockOffset = ClockOffset(),
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS) // keepalive + dead-connection detection
        .build()
) {
    /**
     * Content type attached to every request body built in request().
     */
    private val jsonType = "application/json".toMediaType()

    fun url(path: String, vararg query: Pair<String, Any?>): HttpUrl {
        val builder = (baseUrl().trimEnd('/') + path).toHttpUrl().newBuilder()
        // Null query values are skipped, so optional parameters such as from, to or before are
        // left out rather than sent as "null".
        for ((k, v) in query) if (v != null) builder.addQueryParameter(k, v.toString())
        return builder.build()
    }

    /**
     * With auth false, or when token() returns null, no Authorization header is added.
     */
    private fun request(url: HttpUrl, method: String = "GET", body: String? = null, auth: Boolean = true): Request {
        val b = Request.Builder().url(url)
        if (auth) token()?.let { b.header("Authorization", "Bearer $it") }
        // Any method other than GET or DELETE carries a JSON body that defaults to "{}". For
        // example, ack() sends a POST with an empty object.
        return when (method) {
            "GET" -> b.get()
            "DELETE" -> b.delete()
            else -> b.method(method, (body ?: "{}").toRequestBody(jsonType))
        }.build()
    }

    /**
     * The response is read inside use, so it is closed on both success and throw. The body is read
     * before the status check so error payloads can be parsed.
     */
    private suspend fun execute(req: Request): String = withContext(Dispatchers.IO) {
        http.newCall(req).await().use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) {
                // A body that does not decode as ApiErrorBody yields null here instead of masking
                // the HTTP failure.
                val parsed = runCatching { nortetraJson.decodeFromString(ApiErrorBody.serializer(), text) }.getOrNull()
                // For example, a 503 with an HTML body becomes ApiException(503, "http_503", "HTTP
                // 503"). A parsed but blank detail also falls back to "HTTP <code>".
                throw ApiException(resp.code, parsed?.error ?: "http_${resp.code}", parsed?.detail?.ifBlank { "HTTP ${resp.code}" } ?: "HTTP ${resp.code}")
            }
            text
        }
    }

    /**
     * Decoding errors from decodeFromString propagate to the caller unchanged.
     */
    private suspend fun <T> call(ser: KSerializer<T>, url: HttpUrl, method: String = "GET", body: String? = null, auth: Boolean = true): T =
        nortetraJson.decodeFromString(ser, execute(request(url, method, body, auth)))

    /**
     * The serializer is resolved from the reified static type of b.
     */
    private inline fun <reified B> enc(b: B): String = nortetraJson.encodeToString(serializer<B>(), b)

    // --- auth ---
    suspend fun login(password: String): LoginResponse =
        call(LoginResponse.serializer(), url("/api/auth/login"), "POST", enc(LoginRequest(password)), auth = false)

    // Unauthenticated connectivity probe; any failure but the caller's cancellation counts as
    // unreachable.
    suspend fun ping(): Boolean = try {
        execute(request(url("/api/health/ping"), auth = false)); true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }

    suspend fun health(): Health {
        // Local times are taken before and after the request. The server's now is then bracketed
        // by the send and receive moments.
        val t0 = System.currentTimeMillis()
        val h = call(Health.serializer(), url("/api/health"))
        clock.sample(h.now, t0, System.currentTimeMillis())
        return h
    }

    suspend fun latency(hours: Int = 24): LatencyStats =
        call(LatencyStats.serializer(), url("/api/stats/latency", "hours" to hours))

    // --- symbols / bars ---
    suspend fun search(q: String, limit: Int = 20): List<SymbolHit> =
        call(ListSerializer(SymbolHit.serializer()), url("/api/symbols", "q" to q, "limit" to limit))

    /**
     * Uri.encode keeps characters such as "/" inside a single path segment.
     */
    suspend fun symbol(symbol: String): SymbolDetail =
        call(SymbolDetail.serializer(), url("/api/symbols/${Uri.encode(symbol)}"))

    suspend fun bars(symbol: String, tf: String, from: Long? = null, to: Long? = null): BarsResponse =
        call(BarsResponse.serializer(), url("/api/symbols/${Uri.encode(symbol)}/bars", "tf" to tf, "from" to from, "to" to to))

    // Batched spark series per symbol; only the first 100 symbols are requested.
    suspend fun sparks(symbols: List<String>): Map<String, List<Double>> {
        // An empty list returns without any network call.
        if (symbols.isEmpty()) return emptyMap()
        // For example, with 150 symbols only the first 100 are joined into the query, so the other
        // 50 never appear in the result map.
        return call(
            MapSerializer(String.serializer(), ListSerializer(Double.serializer())),
            url("/api/sparks", "symbols" to symbols.take(100).joinToString(","))
        )
    }

    // Movers for the given window.
    suspend fun movers(window: String): Movers =
        call(Movers.serializer(), url("/api/movers", "window" to window))

    // --- alerts ---
    suspend fun alertsLatest(limit: Int = 200, before: Long? = null): AlertPage =
        call(AlertPage.serializer(), url("/api/alerts", "limit" to limit, "before" to before))

    /**
     * Pages forward from since, whereas alertsLatest pages backward with before.
     */
    suspend fun alertsSince(since: Long, limit: Int = 500): AlertPage =
        call(AlertPage.serializer(), url("/api/alerts", "since" to since, "limit" to limit))

    suspend fun ack(id: String): AckResponse =
        call(AckResponse.serializer(), url("/api/alerts/$id/ack"), "POST")

    /**
     * The response body is discarded, so only a failure is visible to the caller, as ApiException.
     */
    suspend fun reportReceived(receipts: List<Receipt>) {
        execute(request(url("/api/alerts/received"), "POST", nortetraJson.encodeToString(ListSerializer(Receipt.serializer()), receipts)))
    }

    // --- rules ---
    suspend fun rules(): List<RuleDto> =
        call(ListSerializer(RuleDto.serializer()), url("/api/rules"))

    suspend fun ruleCatalog(): RuleCatalog =
        call(RuleCatalog.serializer(), url("/api/rules/catalog"))

    /**
     * The rule is sent with id set to null, and the returned RuleDto is what the server stored.
     */
    suspend fun createRule(r: RuleDto): RuleDto =
        call(RuleDto.serializer(), url("/api/rules"), "POST", enc(r.copy(id = null)))

    suspend fun updateRule(r: RuleDto): RuleDto =
        call(RuleDto.serializer(), url("/api/rules/${r.id}"), "PUT", enc(r))

    suspend fun deleteRule(id: Int): Ok =
        call(Ok.serializer(), url("/api/rules/$id"), "DELETE")

    /**
     * Only the status matters here; the response body is ignored.
     */
    suspend fun testRule(id: Int) {
        execute(request(url("/api/rules/$id/test"), "POST"))
    }

    // --- watchlist ---
    suspend fun watchlist(): List<WatchItem> =
        call(ListSerializer(WatchItem.serializer()), url("/api/watchlist"))

    suspend fun watchAdd(symbol: String): WatchItem =
        call(WatchItem.serializer(), url("/api/watchlist"), "POST", enc(WatchAdd(symbol)))

    suspend fun watchRemove(symbol: String): Ok =
        call(Ok.serializer(), url("/api/watchlist/${Uri.encode(symbol)}"), "DELETE")

    /**
     * The symbols are sent in the given order as the full ordering.
     */
    suspend fun watchOrder(symbols: List<String>): Ok =
        call(Ok.serializer(), url("/api/watchlist/order"), "PUT", enc(WatchOrder(symbols)))

    // --- devices ---
    suspend fun registerDevice(token: String, label: String, version: String): Ok =
        call(Ok.serializer(), url("/api/devices"), "POST", enc(DeviceRegistration(token, label, version)))

    suspend fun unregisterDevice(token: String): Ok =
        call(Ok.serializer(), url("/api/devices/$token"), "DELETE")

    // --- settings (raw JSON pass-through) ---
    suspend fun settingsJson(): String = execute(request(url("/api/settings")))

    /**
     * The body is sent verbatim as JSON and the response comes back unparsed, matching
     * settingsJson().
     */
    suspend fun putSettingsJson(body: String): String = execute(request(url("/api/settings"), "PUT", body))

    // --- updates (unauthenticated) ---
    suspend fun latestRelease(): AppRelease =
        call(AppRelease.serializer(), url("/api/app/latest"), auth = false)
}
