// The project's stand-in for its alert server (not the real server): one /ws connection and its subscriptions.
package dev.nortetra.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Ops from the client: {"op":"ping"} -> {"type":"pong","server_time"}; {"op":"sub", movers?, quotes?,
 * bars?} -> replaces each subscription whose key is present (null clears it) and sends a snapshot of
 * what it newly subscribes (quotes only for symbols not already subscribed).
 * The server pushes quote/bar/movers/health events for what is subscribed, and every alert.
 */
class LiveSession(private val server: StubServer) : WebSocketListener() {
    @Volatile var socket: WebSocket? = null
    var movers: String? = null
    var quotes: List<String> = emptyList()
    var bars: String? = null

    fun send(o: JsonObject) { socket?.send(o.toString()) }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        server.locked {
            server.sessions += this
            send(buildJsonObject { put("type", "hello"); put("server_time", System.currentTimeMillis()) })
            send(server.healthEvent())
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        when ((o["op"] as? JsonPrimitive)?.contentOrNull) {
            "ping" -> send(buildJsonObject { put("type", "pong"); put("server_time", System.currentTimeMillis()) })
            "sub" -> server.locked {
                val had = quotes.toSet()
                if (o.containsKey("movers")) movers = (o["movers"] as? JsonPrimitive)?.takeIf { it != JsonNull }?.contentOrNull
                if (o.containsKey("quotes")) quotes = (o["quotes"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.uppercase() }.distinct()
                if (o.containsKey("bars")) bars = (o["bars"] as? JsonPrimitive)?.takeIf { it != JsonNull }?.contentOrNull?.uppercase()
                push(withMovers = o.containsKey("movers"), withBars = o.containsKey("bars"), symbols = quotes - had)
            }
        }
    }

    /** Sends the current state of what is subscribed. Called under the server's lock. */
    fun push(withMovers: Boolean, withBars: Boolean = true, symbols: List<String> = quotes) {
        val market = server.market
        for (s in symbols) {
            val tk = market.ticker(s) ?: continue
            send(buildJsonObject {
                put("type", "quote"); put("s", tk.info.s); put("p", r2(tk.price))
                put("c", r2(market.dayChange(tk))); put("t", tk.lastTs)
            })
        }
        if (withBars) bars?.let { market.ticker(it) }?.let { tk ->
            tk.minutes.lastOrNull()?.let { bar -> send(buildJsonObject { put("type", "bar"); put("s", tk.info.s); put("bar", bar.json()) }) }
        }
        if (withMovers) movers?.let { market.movers(it) }?.let { m ->
            send(JsonObject(mapOf("type" to JsonPrimitive("movers")) + m))
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { server.locked { server.sessions -= this } }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { server.locked { server.sessions -= this } }
}
