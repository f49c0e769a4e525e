/*
 * Feeds raw socket text to LiveSocket.parse and checks the LiveEvent built for each message type,
 * plus many malformed or unknown shapes that must give null. The socket targets port 1 on loopback
 * with no token and is never connected; only parse is called.
 */
package dev.nortetra.app.data.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LiveSocketTest {
    private val socket = LiveSocket(NortetraApi({ "http://127.0.0.1:1" }, { null }), { "http://127.0.0.1:1" }, { null }, CoroutineScope(Job()))

    @Test fun parsesEachEventType() {
        assertEquals(LiveEvent.QuoteUpdate("AAPL", 229.5, -1.25, 1700L),
            socket.parse("""{"type":"quote","s":"AAPL","p":229.5,"c":-1.25,"t":1700}"""))
        // Numbers may come as strings: "229.5" still parses, a non-numeric c becomes null, and t
        // written as 1.7e3 is not taken as a whole number and falls back to 0.
        assertEquals(LiveEvent.QuoteUpdate("AAPL", 229.5, null, 0L),
            socket.parse("""{"type":"quote","s":"AAPL","p":"229.5","c":"n/a","t":1.7e3}"""))
        assertEquals(LiveEvent.BarUpdate("AAPL", listOf(1.0, 2.0, 3.0, 0.5, 2.5, 900.0)),
            socket.parse("""{"type":"bar","s":"AAPL","bar":[1,2,3,0.5,2.5,900]}"""))
        // Movers keeps the window, ts and gainers; unknown keys such as extra are ignored, and
        // absent row fields take MoverRow's defaults.
        val movers = socket.parse("""{"type":"movers","window":"1m","ts":5,"gainers":[{"s":"NVDA","p":120.5,"c":4.2,"extra":1}]}""")
        assertEquals(LiveEvent.MoversUpdate(Movers("1m", 5, gainers = listOf(MoverRow("NVDA", p = 120.5, c = 4.2)))), movers)
        // Health reads session and md's state, heartbeat_age_ms and replay, where the string
        // "true" counts. With everything missing it falls back to closed, stale, a null age and
        // false.
        assertEquals(LiveEvent.HealthUpdate("rth", "live", 250L, true),
            socket.parse("""{"type":"health","session":"rth","md":{"state":"live","heartbeat_age_ms":250,"replay":"true"}}"""))
        assertEquals(LiveEvent.HealthUpdate("closed", "stale", null, false), socket.parse("""{"type":"health"}"""))
    }

    /**
     * rule wins over rule_name when both are present, rule_name is used when rule is absent, and
     * with neither the rule is the empty string.
     */
    @Test fun alertTakesRuleOrRuleName() {
        val named = socket.parse("""{"type":"alert","alert":{"id":"a1","seq":3,"rule_name":"Gap","symbol":"AMD","severity":"high","channel":"high","title":"AMD gap","metrics":{"test":true}}}""")
        assertEquals("Gap", (named as LiveEvent.AlertFired).alert.rule)
        assertEquals(3L, named.alert.seq)
        val both = socket.parse("""{"type":"alert","alert":{"id":"a2","rule":"Move","rule_name":"Gap","symbol":"AMD","severity":"info","channel":"info","title":"t"}}""")
        assertEquals("Move", (both as LiveEvent.AlertFired).alert.rule)
        val neither = socket.parse("""{"type":"alert","alert":{"id":"a3","symbol":"AMD","severity":"info","channel":"info","title":"t"}}""")
        assertEquals("", (neither as LiveEvent.AlertFired).alert.rule)
    }

    /**
     * Each message must give null rather than throw. This covers non-objects, a missing or unknown
     * type, pong and hello, and events lacking a required part: a quote without s or with a
     * non-numeric p, a bar without a numeric array, an alert without id, and a mover row without
     * s.
     */
    @Test fun malformedOrUnknownMessagesAreDropped() {
        listOf(
            "not json", "[1,2]", "{}", """{"type":"pong","server_time":"x"}""", """{"type":"hello","server_time":1}""",
            """{"type":"later"}""", """{"type":"quote","p":1}""", """{"type":"quote","s":"A","p":"x"}""",
            """{"type":"bar","s":"A","bar":["x"]}""", """{"type":"bar","s":"A"}""", """{"type":"health","md":5}""",
            """{"type":"alert"}""", """{"type":"alert","alert":{"symbol":"A","severity":"h","channel":"h","title":"t"}}""",
            """{"type":"movers","gainers":[{"p":1}]}""",
        ).forEach { assertNull(it, socket.parse(it)) }
    }
}
