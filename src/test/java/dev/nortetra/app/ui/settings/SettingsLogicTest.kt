/*
 * Checks SettingsLogic's pure helpers: converting between minute of day and HH:mm, and deciding
 * whether a release is newer and where to fetch it. It also covers the one-line texts for source
 * health, market data and latency, and the labels for each kind of tone choice.
 */
package dev.nortetra.app.ui.settings

import dev.nortetra.app.data.api.AppRelease
import dev.nortetra.app.data.api.MdHealth
import dev.nortetra.app.data.api.Pctl
import dev.nortetra.app.data.api.SourceStatus
import dev.nortetra.app.data.prefs.ToneChoice
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsLogicTest {
    @Test fun timeOfDayConvertsBothWaysAndRejectsBadInput() {
        assertEquals("00:00", SettingsLogic.minuteOfDayToHHmm(0))
        assertEquals("22:15", SettingsLogic.minuteOfDayToHHmm(1335))
        // Minutes wrap at 1440: 1440 + 61 = 1501 gives 01:01, and -1 gives 23:59.
        assertEquals("01:01", SettingsLogic.minuteOfDayToHHmm(1440 + 61))
        assertEquals("23:59", SettingsLogic.minuteOfDayToHHmm(-1))
        // 7 * 60 + 5 = 425.
        assertEquals(425, SettingsLogic.hhmmToMinuteOfDay("07:05"))
        assertEquals(1335, SettingsLogic.hhmmToMinuteOfDay(SettingsLogic.minuteOfDayToHHmm(1335)))
        // Hour 24, minute 60, negatives, letters, no colon, three parts and empty input all give
        // null. The input doubles as the assertion message.
        listOf("24:00", "12:60", "-1:10", "ab:cd", "1230", "1:2:3", "").forEach {
            assertNull(it, SettingsLogic.hhmmToMinuteOfDay(it))
        }
        assertEquals(1395, SettingsLogic.minuteOfDay(23, 15))
    }

    @Test fun updateIsOfferedOnlyForANewerBuildAtAnAbsoluteUrl() {
        val rel = AppRelease(versionCode = 104, versionName = "1.0.4", url = "/app/n.apk")
        // Only a versionCode strictly above the installed one counts; an equal code or no release
        // offers nothing.
        assertTrue(SettingsLogic.updateAvailable(103, rel))
        assertFalse(SettingsLogic.updateAvailable(104, rel))
        assertFalse(SettingsLogic.updateAvailable(103, null))
        // A relative path joins the base with exactly one slash whether either side carries it,
        // and an absolute URL is kept as it is.
        assertEquals("http://h:8080/app/n.apk", SettingsLogic.absoluteUrl("http://h:8080/", "/app/n.apk"))
        assertEquals("http://h:8080/app/n.apk", SettingsLogic.absoluteUrl("http://h:8080", "app/n.apk"))
        assertEquals("https://cdn.example/n.apk", SettingsLogic.absoluteUrl("http://h:8080/", "https://cdn.example/n.apk"))
    }

    @Test fun healthAndLatencyRowsJoinTheirParts() {
        val metrics = JsonObject(mapOf("ticks" to JsonPrimitive(5), "halted" to JsonPrimitive(0)))
        // Status, detail and metrics are joined with " · ", and the metrics are written as "key
        // value" pairs separated by commas.
        assertEquals("ok · seeded walk · ticks 5, halted 0",
            SettingsLogic.sourceRowText(SourceStatus("walk", "ok", detail = "seeded walk", metrics = metrics)))
        // A blank detail and no metrics leave only the status.
        assertEquals("stale", SettingsLogic.sourceRowText(SourceStatus("walk", "stale", detail = " ")))
        assertEquals("no provider", SettingsLogic.mdSummary(MdHealth()))
        // An empty MdHealth reads "no provider", and a heartbeat of 1500 ms shows as 1.5 s.
        assertEquals("polygon · replay · heartbeat 1.5 s",
            SettingsLogic.mdSummary(MdHealth(provider = "polygon", replay = true, heartbeatAgeMs = 1500)))
        // 250 stays in ms while 1200 becomes 1.2 s, and a missing Pctl gives an empty string.
        assertEquals("250 ms / 1.2 s", SettingsLogic.latencyRow(Pctl(250, 1200)))
        assertEquals("", SettingsLogic.latencyRow(null))
    }

    @Test fun toneLabelsNameEachKindOfPick() {
        assertEquals("Default", SettingsLogic.toneLabel(null))
        assertEquals("Silent", SettingsLogic.toneLabel(ToneChoice.Silent))
        assertEquals("Bell", SettingsLogic.toneLabel(ToneChoice.Bundled("tone_alt_bell")))
        // A bundled name with no display name shows its raw name.
        assertEquals("tone_gone", SettingsLogic.toneLabel(ToneChoice.Bundled("tone_gone")))
        assertEquals("Chime", SettingsLogic.toneLabel(ToneChoice.System("content://media/1", "Chime")))
        // A system sound shows its title, or "System sound" when the title is blank.
        assertEquals("System sound", SettingsLogic.toneLabel(ToneChoice.System("content://media/1", " ")))
    }
}
