// The project's stand-in for its alert server (not the real server): HTTP routes, auth, the tick timer and main().
package dev.nortetra.stub

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.ceil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/**
 * Serves the routes NortetraApi and LiveSocket call, from in-memory state: a symbol universe read
 * from [symbolsFile] whose prices move every [tickMs] by a walk seeded with [seed], rules (three
 * built-ins), alerts, watchlist, devices, receipts and settings. [password] is the login password;
 * tokens live [tokenTtlMs]. /api/app/latest advertises [latestVersionCode]/[latestVersionName].
 */
class StubServer(
    val password: String = "secret",
    val seed: Long = 42,
    val tickMs: Long = 1000,
    val symbolsFile: File = findSymbolsFile(),
    val tokenTtlMs: Long = 30 * DAY,
    val latestVersionCode: Int = 103,
    val latestVersionName: String = "1.0.3",
) : AutoCloseable {
    private val lock = Any()
    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    val market = Market(readSymbols(symbolsFile), seed, System.currentTimeMillis())
    val store = Store(market)
    val sessions = LinkedHashSet<LiveSession>()
    private val tokens = HashMap<String, Long>()          // token -> expires at
    private val failedLogins = ArrayDeque<Long>()
    private val server = MockWebServer()
    private var timer: ScheduledExecutorService? = null

    /** Base URL to type into the app's Server field, e.g. http://127.0.0.1:8080. */
    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StubServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-ticker").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate({ runCatching { tick() }.onFailure { it.printStackTrace() } }, tickMs, tickMs, TimeUnit.MILLISECONDS) }
        return this
    }

    override fun close() {
        timer?.shutdownNow()
        locked { sessions.toList() }.forEach { it.socket?.close(1001, "server closing") }
        server.close()
    }

    /** One market step: move prices, evaluate rules, push alerts and subscriptions. */
    fun tick() = locked {
        val now = System.currentTimeMillis()
        val events = market.tick(now)
        val fired = store.evaluate(now, System.currentTimeMillis(), events)
        fired.forEach { publish(it) }
        sessions.forEach { it.push(withMovers = market.ticks % 5 == 0L) }
        if (market.ticks % 10 == 0L) sessions.forEach { it.send(healthEvent()) }
    }

    private fun publish(a: Alert): Int {
        a.sentAt = System.currentTimeMillis()
        val msg = buildJsonObject { put("type", "alert"); put("alert", a.json()) }
        sessions.forEach { it.send(msg) }
        return sessions.size
    }

    // --- HTTP ---

    private class Req(r: RecordedRequest) {
        val method: String = r.method
        val segs: List<String> = r.url.pathSegments.filter { it.isNotEmpty() }
        val url = r.url
        val auth: String? = r.headers["Authorization"]
        val text: String = r.body?.utf8() ?: ""
        var pathKnown = false
        fun q(name: String): String? = url.queryParameter(name)?.takeIf { it.isNotBlank() }
        fun qLong(name: String): Long? = q(name)?.let { it.toLongOrNull() ?: throw BadRequest("invalid", "$name must be a number") }
        fun json(): JsonElement = try { Json.parseToJsonElement(text.ifBlank { "{}" }) } catch (e: Exception) { throw BadRequest("bad_json", "Body is not JSON") }
        fun obj(): JsonObject = json() as? JsonObject ?: throw BadRequest("bad_json", "Body must be a JSON object")

        /** Path parameters if [method] and [pattern] ("/api/rules/{}") match, else null. */
        fun at(method: String, pattern: String): List<String>? {
            val p = pattern.split("/").filter { it.isNotEmpty() }
            if (p.size != segs.size || p.indices.any { p[it] != "{}" && p[it] != segs[it] }) return null
            pathKnown = true
            if (method != this.method) return null
            return p.indices.filter { p[it] == "{}" }.map { segs[it] }
        }
    }

    private fun json(code: Int, body: JsonElement): MockResponse = MockResponse.Builder()
        .code(code).setHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()

    private fun ok(body: JsonElement) = json(200, body)
    private fun okTrue() = ok(buildJsonObject { put("ok", true) })
    private fun err(code: Int, error: String, detail: String) =
        json(code, buildJsonObject { put("error", error); put("detail", detail) })

    private fun handle(r: RecordedRequest): MockResponse = try {
        val req = Req(r)
        locked { route(req) } ?: if (req.pathKnown) err(405, "method_not_allowed", "${req.method} not allowed here")
            else err(404, "not_found", "No route for ${req.method} ${r.url.encodedPath}")
    } catch (e: BadRequest) {
        err(400, e.code, e.message)
    } catch (e: Exception) {
        err(500, "internal", e.toString())
    }

    private fun authorised(req: Req): MockResponse? {
        val token = req.auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: return err(401, "unauthorized", "Missing bearer token")
        val exp = tokens[token] ?: return err(401, "unauthorized", "Unknown token")
        if (exp <= System.currentTimeMillis()) { tokens -= token; return err(401, "token_expired", "Token expired, sign in again") }
        return null
    }

    private fun route(req: Req): MockResponse? {
        val now = System.currentTimeMillis()
        req.at("GET", "/api/health/ping")?.let { return ok(buildJsonObject { put("ok", true); put("now", now) }) }
        req.at("GET", "/api/app/latest")?.let {
            return ok(buildJsonObject {
                put("version_code", latestVersionCode); put("version_name", latestVersionName)
                put("url", "/app/nortetra-$latestVersionName.apk"); put("notes", "Release $latestVersionName")
            })
        }
        req.at("POST", "/api/auth/login")?.let { return login(req, now) }
        if (req.segs.firstOrNull() != "api" && req.segs != listOf("ws")) return null
        authorised(req)?.let { return it }

        req.at("GET", "/ws")?.let { return MockResponse.Builder().webSocketUpgrade(LiveSession(this)).build() }
        req.at("GET", "/api/health")?.let { return ok(health(now)) }
        req.at("GET", "/api/stats/latency")?.let { return ok(latency(req.qLong("hours")?.toInt() ?: 24, now)) }

        req.at("GET", "/api/symbols")?.let {
            val q = req.q("q")?.trim()?.uppercase().orEmpty()
            val limit = req.qLong("limit")?.toInt()?.coerceIn(1, 100) ?: 20
            val hits = market.tickers.values.map { it.info }
                .filter { q.isEmpty() || it.s.startsWith(q) || it.name.uppercase().contains(q) }
                .sortedWith(compareBy({ !it.s.startsWith(q) }, { it.s })).take(limit)
            return ok(JsonArray(hits.map { buildJsonObject { put("s", it.s); put("n", it.name); put("x", it.exchange); put("t", it.type) } }))
        }
        req.at("GET", "/api/symbols/{}")?.let { (s) ->
            val tk = market.ticker(s) ?: return err(404, "unknown_symbol", "Unknown symbol $s")
            return ok(buildJsonObject {
                put("s", tk.info.s); put("n", tk.info.name); put("x", tk.info.exchange); put("t", tk.info.type)
                put("etf", tk.info.type == "etf"); put("conid", tk.info.conid)
                put("quote", market.quote(tk)); put("stats", market.stats(tk))
                put("halt", market.visibleHalt(tk)?.json() ?: JsonNull); put("watchlisted", store.watchlist.any { it.symbol == tk.info.s })
            })
        }
        req.at("GET", "/api/symbols/{}/bars")?.let { (s) ->
            val tk = market.ticker(s) ?: return err(404, "unknown_symbol", "Unknown symbol $s")
            val tf = req.q("tf") ?: "1m"
            val bars = market.bars(tk, tf, req.qLong("from"), req.qLong("to")) ?: return err(400, "bad_tf", "tf must be 1m, 5m, 15m or 1D")
            val from = bars.firstOrNull()?.t ?: now
            return ok(buildJsonObject {
                put("s", tk.info.s); put("tf", tf); put("bars", JsonArray(bars.map { it.json() }))
                putJsonArray("markers") {
                    store.alerts.filter { it.symbol == tk.info.s && it.triggeredAt >= from && !it.metrics.containsKey("test") }.forEach { a ->
                        add(buildJsonObject { put("t", a.triggeredAt); put("kind", "alert"); put("id", a.id); put("severity", a.severity); put("text", a.title) })
                    }
                    tk.halts.filter { it.haltedAt >= from }.forEach { h ->
                        add(buildJsonObject { put("t", h.haltedAt); put("kind", "halt"); put("text", "Halted · ${h.reason}") })
                        h.resumedAt?.let { add(buildJsonObject { put("t", it); put("kind", "resume"); put("text", "Resumed") }) }
                    }
                }
            })
        }
        req.at("GET", "/api/sparks")?.let {
            val wanted = req.q("symbols").orEmpty().split(",").map { it.trim().uppercase() }.filter { it.isNotEmpty() }.distinct().take(100)
            return ok(JsonObject(wanted.mapNotNull { s -> market.ticker(s)?.let { tk -> s to JsonArray(market.spark(tk).map { JsonPrimitive(it) }) } }.toMap()))
        }
        req.at("GET", "/api/movers")?.let {
            val w = req.q("window") ?: "5m"
            return ok(market.movers(w) ?: return err(400, "bad_window", "window must be 1m, 5m, 15m or day"))
        }

        req.at("GET", "/api/alerts")?.let {
            val limit = req.qLong("limit")?.toInt()?.coerceIn(1, 1000) ?: 200
            return ok(store.page(limit, req.qLong("before"), req.qLong("since")))
        }
        req.at("POST", "/api/alerts/received")?.let {
            val list = req.json() as? JsonArray ?: throw BadRequest("bad_json", "Body must be a list of receipts")
            var recorded = 0
            for (el in list) {
                val o = el as? JsonObject ?: continue
                val a = (o["id"] as? JsonPrimitive)?.contentOrNull?.let { store.alert(it) } ?: continue
                val at = (o["received_at"] as? JsonPrimitive)?.longOrNull ?: continue
                if (a.receivedAt == null) { a.receivedAt = at; recorded++ }
            }
            return ok(buildJsonObject { put("ok", true); put("recorded", recorded) })
        }
        req.at("POST", "/api/alerts/{}/ack")?.let { (id) ->
            val a = store.alert(id) ?: return err(404, "not_found", "No alert $id")
            if (a.ackedAt == null) a.ackedAt = now
            return ok(buildJsonObject { put("ok", true); put("acked_at", a.ackedAt) })
        }

        req.at("GET", "/api/rules")?.let { return ok(JsonArray(store.rules.values.map { it.json() })) }
        req.at("GET", "/api/rules/catalog")?.let {
            return ok(buildJsonObject {
                put("signals", JsonArray(SIGNALS.map { sig ->
                    buildJsonObject {
                        put("key", sig.key); put("label", sig.label)
                        put("windows", JsonArray(sig.windows.map { JsonPrimitive(it) }))
                        put("ops", JsonArray(sig.ops.map { JsonPrimitive(it) }))
                    }
                }))
                put("scopes", JsonArray(SCOPES.map { JsonPrimitive(it) }))
                put("sessions", JsonArray(SESSIONS.map { JsonPrimitive(it) }))
                put("severities", JsonArray(SEVERITIES.map { JsonPrimitive(it) }))
            })
        }
        req.at("POST", "/api/rules")?.let { return json(201, store.createRule(req.obj()).json()) }
        req.at("PUT", "/api/rules/{}")?.let { (id) ->
            val rid = id.toIntOrNull() ?: return err(404, "not_found", "No rule $id")
            return ok((store.updateRule(rid, req.obj()) ?: return err(404, "not_found", "No rule $id")).json())
        }
        req.at("DELETE", "/api/rules/{}")?.let { (id) ->
            val rule = id.toIntOrNull()?.let { store.rules[it] } ?: return err(404, "not_found", "No rule $id")
            if (rule.builtin != null) return err(403, "builtin", "Built-in rules can't be deleted")
            store.rules.remove(rule.id)
            return okTrue()
        }
        req.at("POST", "/api/rules/{}/test")?.let { (id) ->
            val rule = id.toIntOrNull()?.let { store.rules[it] } ?: return err(404, "not_found", "No rule $id")
            val a = store.testAlert(rule, now)
            val sent = publish(a)
            return ok(buildJsonObject { put("ok", true); put("alert_id", a.id); put("seq", a.seq); put("sent", sent) })
        }

        req.at("GET", "/api/watchlist")?.let { return ok(store.watchlistJson()) }
        req.at("POST", "/api/watchlist")?.let {
            val body = req.obj()
            val s = (body["symbol"] as? JsonPrimitive)?.contentOrNull?.trim()?.uppercase() ?: throw BadRequest("invalid", "symbol is required")
            if (market.ticker(s) == null) return err(404, "unknown_symbol", "Unknown symbol $s")
            val i = store.watchlist.indexOfFirst { it.symbol == s }
            if (i >= 0) return ok(store.watchJson(store.watchlist[i], i))
            store.watchlist += WatchEntry(s, (body["note"] as? JsonPrimitive)?.contentOrNull.orEmpty(), now)
            return ok(store.watchJson(store.watchlist.last(), store.watchlist.size - 1))
        }
        req.at("PUT", "/api/watchlist/order")?.let {
            val list = req.obj()["symbols"] as? JsonArray ?: throw BadRequest("invalid", "symbols must be a list")
            store.reorder(list.mapNotNull { (it as? JsonPrimitive)?.contentOrNull })
            return okTrue()
        }
        req.at("DELETE", "/api/watchlist/{}")?.let { (s) ->
            if (!store.watchlist.removeIf { it.symbol == s.uppercase() }) return err(404, "not_found", "$s is not on the watchlist")
            return okTrue()
        }

        req.at("POST", "/api/devices")?.let {
            val body = req.obj()
            val token = (body["token"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: throw BadRequest("invalid", "token is required")
            store.devices[token] = JsonObject(body + ("registered_at" to JsonPrimitive(now)))
            return okTrue()
        }
        req.at("DELETE", "/api/devices/{}")?.let { (token) ->
            store.devices.remove(token) ?: return err(404, "not_found", "Unknown device")
            return okTrue()
        }

        req.at("GET", "/api/settings")?.let {
            return MockResponse.Builder().code(200).setHeader("Content-Type", "application/json; charset=utf-8").body(store.settingsJson).build()
        }
        req.at("PUT", "/api/settings")?.let {
            req.obj()
            store.settingsJson = req.text
            return MockResponse.Builder().code(200).setHeader("Content-Type", "application/json; charset=utf-8").body(store.settingsJson).build()
        }
        return null
    }

    private fun login(req: Req, now: Long): MockResponse {
        while (failedLogins.isNotEmpty() && failedLogins.first() < now - 60_000) failedLogins.removeFirst()
        if (failedLogins.size >= 5) {
            val wait = ceil((failedLogins.first() + 60_000 - now) / 1000.0).toInt()
            return err(429, "rate_limited", "Too many attempts. Try again in $wait s.")
        }
        val given = (req.obj()["password"] as? JsonPrimitive)?.contentOrNull ?: throw BadRequest("invalid", "password is required")
        if (given != password) {
            failedLogins.addLast(now)
            return err(401, "bad_password", "Wrong password")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = now + tokenTtlMs
        return ok(buildJsonObject { put("token", token); put("expires_at", now + tokenTtlMs) })
    }

    private fun mdState(now: Long) = if (now - market.lastTickAt <= 3 * tickMs) "up" else "stale"

    fun healthEvent(): JsonObject = buildJsonObject {
        val now = System.currentTimeMillis()
        put("type", "health"); put("session", "rth")
        put("md", buildJsonObject { put("state", mdState(now)); put("heartbeat_age_ms", now - market.lastTickAt); put("replay", false) })
    }

    private fun health(now: Long): JsonObject = buildJsonObject {
        put("now", now); put("version", "stand-in"); put("session", "rth")
        put("md", buildJsonObject {
            put("provider", "stand-in walk"); put("state", mdState(now))
            put("detail", "${market.tickers.size} symbols, seed $seed, tick ${tickMs} ms")
            put("heartbeat_at", market.lastTickAt); put("heartbeat_age_ms", now - market.lastTickAt)
            put("last_bar_ts", market.tickers.values.mapNotNull { it.minutes.dropLast(1).lastOrNull()?.t }.maxOrNull())
            put("universe", market.tickers.size); put("replay", false)
            val decide = store.decideNanos.sorted()
            put("decide_ms_p95", if (decide.isEmpty()) null else Math.round(percentile(decide, 0.95) / 1000.0) / 1000.0)
            putJsonArray("sources") {
                add(buildJsonObject {
                    put("source", "walk"); put("state", if (mdState(now) == "up") "ok" else "stale"); put("at", market.lastTickAt)
                    put("detail", "seeded random walk")
                    put("metrics", buildJsonObject { put("ticks", market.ticks); put("halted", market.tickers.values.count { it.halt != null }) })
                })
            }
            putJsonArray("events") {
                market.events.forEach { e -> add(buildJsonObject { put("t", e.t); put("kind", e.kind); put("s", e.s); put("detail", e.detail) }) }
            }
        })
        put("ibkr", buildJsonObject {
            put("transport", "none"); put("state", "off"); put("detail", "The stand-in has no broker link")
            put("checked_at", now); put("paper", true)
        })
        put("fcm", buildJsonObject {
            put("configured", false); put("devices", store.devices.size)
            put("last_sent_at", null as Long?); put("last_error", null as String?)
        })
        put("dispatch", buildJsonObject {
            put("heartbeat_age_ms", now - market.lastTickAt); put("pending", store.alerts.count { it.sentAt == null })
        })
    }

    private fun latency(hours: Int, now: Long): JsonObject = buildJsonObject {
        val h = hours.coerceIn(1, 24 * 30)
        val inWindow = store.alerts.filter { it.triggeredAt >= now - h * 3_600_000L }
        val received = inWindow.filter { it.receivedAt != null && it.sentAt != null }
        put("hours", h); put("n", inWindow.size); put("received", received.size)
        put("total", pctl(received.map { it.receivedAt!! - it.sourceTs }))
        put("stages", buildJsonObject {
            put("provider_to_ingest", pctl(inWindow.map { it.ingestTs - it.sourceTs }))
            put("ingest_to_trigger", pctl(inWindow.map { it.triggeredAt - it.ingestTs }))
            put("trigger_to_sent", pctl(inWindow.mapNotNull { a -> a.sentAt?.let { it - a.triggeredAt } }))
            put("sent_to_received", pctl(received.map { it.receivedAt!! - it.sentAt!! }))
        })
    }
}

/** stubs/symbols.csv found from the working directory or a parent (or -Dnortetra.stub.symbols). */
fun findSymbolsFile(): File {
    System.getProperty("nortetra.stub.symbols")?.let { return File(it) }
    var dir: File? = File(System.getProperty("user.dir")).absoluteFile
    while (dir != null) {
        for (candidate in listOf(File(dir, "stubs/symbols.csv"), File(dir, "symbols.csv"))) if (candidate.isFile) return candidate
        dir = dir.parentFile
    }
    error("stubs/symbols.csv not found from ${System.getProperty("user.dir")}; pass -Dnortetra.stub.symbols=<file>")
}

/** Runs the stand-in until killed: --port 8080 --password secret [--seed 42]. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val server = StubServer(
        password = arg("--password") ?: "secret",
        seed = arg("--seed")?.toLong() ?: 42,
    ).start(arg("--port")?.toInt() ?: 8080)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Nortetra stand-in server (not the real server) listening.")
    println("Type this into the app's Server field: ${server.url}")
    CountDownLatch(1).await()
}
