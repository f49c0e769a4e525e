/*
 * Exercises the alerts repository and its DAO against a StubServer that is signed in before each
 * test. The tests cover sync paging by sequence number, ack delivery and retry, how server rows
 * merge with local columns, and the feed query's filters. @After clears the token and lastSeq,
 * cancels the graph scope and closes the server, so each test starts from a bootstrap with no
 * leftover work. Server state is only read or changed inside server.locked.
 */
package dev.nortetra.app.data

import androidx.test.core.app.ApplicationProvider
import dev.nortetra.app.AppTest.Companion.PASSWORD
import dev.nortetra.app.NortetraApplication
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.stub.Alert
import dev.nortetra.stub.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository against the stand-in, whose ticker is held off so only the test's alerts exist. */
@RunWith(RobolectricTestRunner::class)
class AlertsRepositoryTest {
    private lateinit var server: StubServer
    private val graph get() = ApplicationProvider.getApplicationContext<NortetraApplication>().appGraph
    private val dao get() = graph.db.alertDao()

    @Before fun signIn() {
        // A one-hour tick keeps the server's timer from producing alerts during a test, so every
        // row comes from fire().
        server = StubServer(password = PASSWORD, tickMs = 3_600_000).start()
        runBlocking { graph.session.signIn(server.url, PASSWORD) }
    }

    @After fun stop() {
        runBlocking { graph.prefs.setToken(null); graph.prefs.resetLastSeq() }
        // Cancelling graph.scope stops coroutines still running in the app graph before their
        // server goes away.
        graph.scope.cancel()
        server.close()
    }

    /**
     * Creates n alerts on rule 1 under the server lock and returns them in creation order; their
     * sequence numbers are what the sync assertions count.
     */
    private fun fire(n: Int): List<Alert> = server.locked {
        List(n) { server.store.testAlert(server.store.rules.getValue(1), System.currentTimeMillis()) }
    }
    private fun sync() = runBlocking { graph.alerts.sync() }
    /**
     * Takes the first emission of all stored rows and returns their seq values sorted; seq!! fails
     * the test if any synced row has no sequence number.
     */
    private fun seqs() = runBlocking { dao.observeAll(-1).first() }.map { it.seq!! }.sorted()
    private fun lastSeq() = runBlocking { graph.prefs.flow.first().lastSeq }
    private fun row(a: Alert) = runBlocking { dao.findById(a.id) }!!

    /**
     * The first sync on an empty server leaves lastSeq at 0.
     */
    @Test fun syncBootstrapsTheLatestThenPagesForwardFromLastSeq() {
        sync()
        assertEquals(0L, lastSeq())
        fire(250)
        sync()
        // After 250 fires the bootstrap keeps only the newest 200, seqs 51..250, and older history
        // is never fetched.
        assertEquals((51L..250L).toList(), seqs())
        assertEquals(250L, lastSeq())

        fire(1100)
        sync()
        // A sync from a saved lastSeq brings every newer alert, all 1100 here (251..1350), in one
        // call, with no gap.
        assertEquals((51L..1350L).toList(), seqs())
        assertEquals(1350L, lastSeq())

        // With the saved lastSeq lost, the newest stored row is the baseline, not a new bootstrap.
        runBlocking { graph.prefs.resetLastSeq(); graph.prefs.state.first { it.lastSeq == 0L } }
        // With lastSeq reset to 0 but rows up to 1350 stored, the result 51..1600 shows that sync
        // resumed after 1350 and kept every older row.
        fire(250)
        sync()
        assertEquals((51L..1600L).toList(), seqs())
        assertEquals(1600L, lastSeq())
    }

    /**
     * a is acked normally. b is deleted on the server first, yet its ack still ends as done
     * locally. c is acked under a token the server rejects, so it stays pending until a later sync
     * with the real token delivers it.
     */
    @Test fun acksReachTheServerFailedOnesStayPendingAnd404CountsAsDone() {
        val (a, b, c) = fire(3)
        sync()
        runBlocking { graph.alerts.ack(a.id) }
        assertNotNull(server.locked { a.ackedAt })

        // With b gone, the server cannot find it on ack, and the final assertions show the row is
        // still recorded as acked and not pending.
        server.locked { server.store.alerts.remove(b) }
        runBlocking { graph.alerts.ack(b.id) }

        // The real token is kept so it can be restored after the stale one has made c's ack fail.
        val token = graph.prefs.state.value.token
        runBlocking { graph.prefs.setToken("stale"); graph.prefs.state.first { it.token == "stale" } }
        runBlocking { graph.alerts.ack(c.id) }
        assertTrue(row(c).ackPending)
        assertNull(server.locked { c.ackedAt })

        runBlocking { graph.prefs.setToken(token); graph.prefs.state.first { it.token == token } }
        // This sync retries c's pending ack with the valid token, which is why c's server-side
        // ackedAt is set afterwards.
        sync()
        assertNotNull(server.locked { c.ackedAt })
        listOf(a, b, c).map(::row).forEach { assertTrue(it.ackedAt != null && !it.ackPending) }
    }

    /**
     * The title always comes from the server. For "local", whose local values are 5, true, 7,
     * true, those values beat the server's 6, false, 8, false. For "clean", which had nothing set
     * locally, the server's 3, true, 9 are taken. "fresh" is inserted exactly as sent.
     */
    @Test fun serverRefreshKeepsLocalReceiptAndPendingAck() {
        // Builds an entity in which only the id, the title and the last four columns vary: receipt
        // time, receipt reported, ack time and ack pending, in that order.
        fun entity(id: String, title: String, receivedAt: Long?, reported: Boolean, ackedAt: Long?, pending: Boolean) = AlertEntity(
            id, 1, "AAPL", 1, "r", "high", "high", title, "", false, null, null, null, null, "", "{}", 0, 0, null,
            receivedAt, reported, ackedAt, pending,
        )
        runBlocking {
            dao.insertOrReplace(entity("local", "old", 5, true, 7, true))
            dao.insertOrReplace(entity("clean", "old", null, false, null, false))
            dao.upsertFromServer(listOf(
                entity("local", "new", 6, false, 8, false),
                entity("clean", "new", 3, true, 9, false),
                entity("fresh", "new", 4, false, null, false),
            ))
        }
        fun get(id: String) = runBlocking { dao.findById(id) }!!
        assertEquals(entity("local", "new", 5, true, 7, true), get("local"))
        assertEquals(entity("clean", "new", 3, true, 9, false), get("clean"))
        assertEquals(entity("fresh", "new", 4, false, null, false), get("fresh"))
    }

    /**
     * Rows: a is high, rule 1, at 300; b is critical, rule 2, at 200; c is high, rule 2, at 100; t
     * is a test fire at 400 and never appears. With no filter the order is a, b, c, newest first.
     */
    @Test fun feedQueryFiltersBySeverityRuleAndDayNewestFirstWithoutTestFires() {
        fun row(id: String, severity: String, ruleId: Int?, at: Long, test: Boolean = false) = AlertEntity(
            id, null, "AAPL", ruleId, "r", severity, severity, id, "", false, null, null, null, null, "", "{}", at, at, null,
            null, false, null, false, test,
        )
        runBlocking {
            listOf(row("c", "high", 2, 100), row("a", "high", 1, 300), row("t", "high", 1, 400, test = true), row("b", "critical", 2, 200))
                .forEach { dao.insertOrReplace(it) }
        }
        fun ids(sev: List<String> = emptyList(), rule: Int? = null, since: Long? = null) =
            runBlocking { graph.alerts.observe(sev, rule, since).first() }.map { it.id }
        assertEquals(listOf("a", "b", "c"), ids())
        assertEquals(listOf("a", "c"), ids(listOf("high")))
        assertEquals(listOf("b", "c"), ids(rule = 2))
        // since=200 keeps b, whose time is exactly 200, so the lower bound is inclusive.
        assertEquals(listOf("a", "b"), ids(since = 200))
        // All three filters apply together: critical or info, rule 2, at or after 150 leaves only
        // b; an empty severity list applies no severity filter.
        assertEquals(listOf("b"), ids(listOf("critical", "info"), 2, 150))
    }
}
