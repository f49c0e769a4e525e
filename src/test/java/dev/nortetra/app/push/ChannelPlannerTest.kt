/*
 * Tests ChannelPlanner, which turns AppPrefs into the wanted notification channel specs and plans
 * which existing channels to delete and which to create. Channel ids take the form
 * <name>_v<version>. plan matches existing channels to wanted ones by id alone, and only ids it
 * can parse as the app's own are ever deleted.
 */
package dev.nortetra.app.push

import dev.nortetra.app.data.prefs.AppPrefs
import dev.nortetra.app.data.prefs.ToneChoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelPlannerTest {
    /**
     * Maps a tone to the sound a spec carries: the bundled key or the system URI, and null for
     * Silent.
     */
    private val sound = { t: ToneChoice -> (t as? ToneChoice.Bundled)?.key ?: (t as? ToneChoice.System)?.uri }
    /**
     * The default-tone lambda gives each channel name a bundled tone_<name>.
     */
    private fun desired(p: AppPrefs = AppPrefs()) = ChannelPlanner.desired(p, { ToneChoice.Bundled("tone_$it") }, sound)

    @Test fun desiredFollowsThePrefs() {
        val fresh = desired()
        // Fresh prefs give five channels at version 1. critical and high have importance 4 and the
        // rest 3, info has no vibration, and none bypasses Do Not Disturb.
        assertEquals(listOf("critical_v1", "high_v1", "normal_v1", "info_v1", "system_v1"), fresh.map { it.id })
        assertEquals(listOf(4, 4, 3, 3, 3), fresh.map { it.importance })
        assertEquals("tone_normal", fresh[2].sound)
        assertNull(fresh[3].vibration)
        assertTrue(fresh.none { it.bypassDnd })

        // A stored version 3 renames high's channel to high_v3. A Silent tone gives no sound, a
        // System tone gives its URI, and criticalBypassDnd sets bypass only on critical.
        val p = AppPrefs(
            channelVersions = mapOf("high" to 3),
            tones = mapOf("high" to ToneChoice.Silent, "info" to ToneChoice.System("content://r/7", "Ping")),
            criticalBypassDnd = true,
        )
        val specs = desired(p).associateBy { it.name }
        assertEquals("high_v3", specs.getValue("high").id)
        assertNull(specs.getValue("high").sound)
        assertEquals("content://r/7", specs.getValue("info").sound)
        assertEquals(listOf("critical"), specs.values.filter { it.bypassDnd }.map { it.name })
    }

    /**
     * critical_v1 is stale against the wanted critical_v2 and is deleted, while miscellaneous,
     * info_vx and other_v1 do not parse as own channels and are left alone. Wanted ids that are
     * absent (critical_v2, info_v1, system_v1) are created.
     */
    @Test fun planDeletesStaleOwnChannelsAndCreatesMissingOnes() {
        val want = desired(AppPrefs(channelVersions = mapOf("critical" to 2)))
        val existing = listOf("critical_v1", "high_v1", "normal_v1", "miscellaneous", "info_vx", "other_v1")
            .map { ExistingChannel(it, null, false) }
        val plan = ChannelPlanner.plan(existing, want)
        assertEquals(listOf("critical_v1"), plan.delete)
        assertEquals(listOf("critical_v2", "info_v1", "system_v1"), plan.create.map { it.id })

        // When every wanted id already exists, a different sound or flag triggers no work and the
        // plan is empty.
        val settled = ChannelPlanner.plan(want.map { ExistingChannel(it.id, "other sound", true) }, want)
        assertTrue(settled.isEmpty)
    }

    @Test fun nextVersionClimbsAboveStoredAndDeviceVersions() {
        // The next version is one above the higher of the stored version and any device channel
        // with the same name. critical_v5 beats stored 2, giving 6; stored 3 beats high_v1, giving
        // 4; nothing known gives 1. Channels of other names are ignored.
        assertEquals(6, ChannelPlanner.nextVersion("critical", 2, listOf("critical_v5", "high_v9", "x_v20")))
        assertEquals(4, ChannelPlanner.nextVersion("high", 3, listOf("high_v1")))
        assertEquals(1, ChannelPlanner.nextVersion("info", 0, emptyList()))
    }

    @Test fun channelIdsParseOnlyForOwnChannels() {
        assertEquals("critical" to 7, parseChannelId(channelId("critical", 7)))
        assertEquals("high" to 12, parseChannelId("high_v12"))
        // Parsing rejects a missing name or number, a non-numeric version, a name that is not one
        // of the app's channels, and trailing text after the number.
        listOf("critical", "_v3", "critical_v", "critical_vx", "alerts_v2", "critical_v1_v").forEach {
            assertNull(it, parseChannelId(it))
        }
    }

    /**
     * vibration is a LongArray, yet equals and hashCode compare its contents; sound, version and
     * bypassDnd also take part.
     */
    @Test fun specsCompareVibrationByContent() {
        val a = desired()[0]
        val b = a.copy(vibration = a.vibration!!.copyOf())
        assertEquals(a, b)
        assertEquals(a.hashCode(), b.hashCode())
        assertNotEquals(a, a.copy(vibration = longArrayOf(0, 1)))
        assertNotEquals(a, a.copy(sound = "other"))
        assertNotEquals(a, a.copy(version = 2))
        assertNotEquals(a, a.copy(bypassDnd = true))
    }
}
