package dev.nortetra.app.data.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The LiveSocket: one authenticated WebSocket carrying quotes, movers, bars,
 * feed health and alerts, opened natively with OkHttp.
 *
 * The alert payload arrives wrapped as `{type:"alert", alert:{…}}`; the rule
 * may be named `rule` or `rule_name`. Both are accepted — see [parse]'s
 * "alert" branch and [normaliseAlert].
 *
 * Lifecycle: [start] runs open→live→close→**exponential-backoff (1s doubling,
 * capped 30s)**→reopen until cancelled, re-subscribing the remembered set on each open.
 * [stop] cancels the coroutine loop and closes the socket.
 */
class LiveSocket(
    private val api: NortetraApi,
    private val baseUrl: () -> String,
    private val token: () -> String?,
    private val scope: CoroutineScope,
) {
    /**
     * tryEmit runs on OkHttp's thread and never suspends. With no collector the event is
     * discarded; with 256 events pending for a slow collector it returns false and the event is
     * lost.
     */
    private val _events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 256)
    /** Decoded server events. Screens collect; screens never see JSON. */
    val events: SharedFlow<LiveEvent> = _events

    private val _state = MutableStateFlow(SocketState.DISCONNECTED)
    val state: StateFlow<SocketState> = _state

    // The live subscription set, remembered so a reconnect re-subscribes to it.
    @Volatile private var moversWindow: String? = null
    @Volatile private var quoteSymbols: List<String> = emptyList()
    @Volatile private var barsSymbol: String? = null

    @Volatile private var ws: WebSocket? = null
    private var loop: Job? = null

    /** Begin the open/reconnect loop. Idempotent; runs in [scope]. */
    fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch {
            var backoffMs = 1000L
            while (isActive) {
                if (token() == null) {           // not authenticated → no socket
                    _state.value = SocketState.DISCONNECTED
                    // Waiting for a token grows the same backoff, so a login after start is
                    // noticed within at most 30s.
                    delay(backoffMs); backoffMs = nextBackoff(backoffMs); continue
                }
                val closed = CompletableDeferred<Unit>()
                connect { closed.complete(Unit) }
                // Application-level keepalive.
                val pinger = launch {
                    // The pinger is a child of the loop job, so stop() cancelling the loop cancels
                    // it too.
                    while (isActive) { delay(20_000); send(buildJsonObject { put("op", "ping") }) }
                }
                // Suspends until the socket closes or fails; the pinger runs only for that span.
                closed.await()
                pinger.cancel()
                // Backoff resets only if this round reached onOpen; a socket that fails before
                // opening keeps doubling the wait, so repeated refusals back off to the 30s cap.
                if (_state.value == SocketState.CONNECTED) backoffMs = 1000L
                _state.value = SocketState.DISCONNECTED
                delay(backoffMs)
                backoffMs = nextBackoff(backoffMs)
            }
        }
    }

    /** Stop the loop, close the socket. */
    fun stop() {
        loop?.cancel(); loop = null
        // Code 1000 is a normal closure.
        ws?.close(1000, "background"); ws = null
        _state.value = SocketState.DISCONNECTED
    }

    /**
     * A null window is sent as a JSON null, whereas resubscribe() omits the key.
     */
    fun subscribeMovers(window: String?) { moversWindow = window; send(sub { put("movers", window) }) }
    fun subscribeQuotes(symbols: List<String>) {
        // Duplicates are removed before the cap, so up to 200 distinct symbols are kept.
        quoteSymbols = symbols.distinct().take(200)
        send(sub { putJsonArray("quotes") { quoteSymbols.forEach { add(it) } } })
    }
    fun subscribeBars(symbol: String?) { barsSymbol = symbol; send(sub { put("bars", symbol) }) }

    // --- transport -----------------------------------------------------------

    private fun sub(block: JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("op", "sub"); block() }

    /**
     * No-op while no socket is open; the remembered set is still sent by resubscribe() once onOpen
     * fires.
     */
    private fun send(msg: JsonObject) { ws?.send(msg.toString()) }

    /** Re-assert the current subscription set (on open). */
    private fun resubscribe() = send(buildJsonObject {
        // Quotes are always sent, even when empty, so the server sees the full current set.
        put("op", "sub")
        moversWindow?.let { put("movers", it) }
        putJsonArray("quotes") { quoteSymbols.forEach { add(it) } }
        barsSymbol?.let { put("bars", it) }
    })

    /**
     * Doubles the wait up to 30s: 1000, 2000, 4000, 8000, 16000, then 32000 is capped to 30000.
     */
    private fun nextBackoff(current: Long): Long =
        minOf(current * 2L, 30_000L)

    private fun connect(onClosed: () -> Unit) {
        _state.value = SocketState.CONNECTING
        // Open the WS on NortetraApi's OkHttp client. baseUrl is
        // http(s) → ws(s). The token rides an Authorization header.
        val wsUrl = baseUrl().trimEnd('/').replaceFirst("http", "ws") + "/ws"
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer ${token()}")
            .build()
        ws = api.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _state.value = SocketState.CONNECTED
                resubscribe()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                parse(text)?.let { _events.tryEmit(it) }   // malformed → dropped
            }
            // Close and failure both end the round. A second complete() on the same deferred
            // returns false and does nothing, so both firing is harmless.
            // A close from the server is answered, so OkHttp goes on to onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosed.invoke()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed.invoke()
        })
    }

    // --- inbound parse -------------------------------------------------------

    /** Decode one upstream JSON message into a [LiveEvent], or null to drop. Never throws. */
    internal fun parse(text: String): LiveEvent? = runCatching {
        // Any missing required key (!!) or non-numeric price throws and is caught by runCatching,
        // so the message becomes null.
        val msg = nortetraJson.parseToJsonElement(text).jsonObject
        when (msg["type"]?.jsonPrimitive?.contentOrNull) {
            "movers" -> LiveEvent.MoversUpdate(nortetraJson.decodeFromJsonElement(Movers.serializer(), msg))
            // {type:"quote", s, p, c, t}
            "quote" -> LiveEvent.QuoteUpdate(
                symbol = msg["s"]!!.jsonPrimitive.content,
                price = msg["p"]!!.jsonPrimitive.content.toDouble(),
                chgPct = (msg["c"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull(),
                // lenient long: tolerate a float or garbage wire value
                ts = msg["t"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            )
            // {type:"bar", s, bar:[...]}
            "bar" -> LiveEvent.BarUpdate(
                symbol = msg["s"]!!.jsonPrimitive.content,
                bar = nortetraJson.decodeFromJsonElement(ListSerializer(Double.serializer()), msg["bar"]!!),
            )
            "health" -> {
                // Without md, state falls back to "stale" and heartbeat age to null; replay is
                // true only for a true boolean or the string "true".
                val md = msg["md"]?.jsonObject
                LiveEvent.HealthUpdate(
                    session = msg["session"]?.jsonPrimitive?.contentOrNull ?: "closed",
                    state = md?.get("state")?.jsonPrimitive?.contentOrNull ?: "stale",
                    heartbeatAgeMs = md?.get("heartbeat_age_ms")?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
                    replay = md?.get("replay")?.jsonPrimitive?.contentOrNull == "true",
                )
            }
            // The alert is wrapped under `alert`; reconcile then decode (see normaliseAlert).
            "alert" -> LiveEvent.AlertFired(
                nortetraJson.decodeFromJsonElement(AlertDto.serializer(), normaliseAlert(msg["alert"]!!.jsonObject)),
            )
            // pong/hello produce no event.
            "pong", "hello" -> null
            else -> null
        }
    }.getOrNull()

    /**
     * Reconcile a `{rule_name, …}` alert payload to the `{rule, …}` shape
     * [AlertDto] models. Pure: if the payload already names the rule (`rule`),
     * pass it through untouched; otherwise copy `rule_name` (or "") into `rule`.
     */
    private fun normaliseAlert(alert: JsonObject): JsonObject = when {
        // A `rule` key holding JSON null still counts as present and is passed through.
        alert.containsKey("rule") -> alert                               // already has `rule` — untouched
        else -> JsonObject(alert + ("rule" to (alert["rule_name"] ?: JsonPrimitive(""))))
    }
}
