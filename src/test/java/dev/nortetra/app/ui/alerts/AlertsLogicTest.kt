/*
 * Checks the pure helpers behind the alerts feed: grouping timestamps into labelled local-day
 * sections, and turning filter state into query parameters. Every time is built in New York so the
 * day boundaries are fixed.
 */
package dev.nortetra.app.ui.alerts

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class AlertsLogicTest {
    private val ny = ZoneId.of("America/New_York")
    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int = 0) = ZonedDateTime.of(y, m, d, h, min, 0, 0, ny).toInstant().toEpochMilli()

    @Test fun sectionsFollowLocalDaysInInputOrder() {
        // 21:00 local is already the next day in UTC; the day before is the 23-hour DST day.
        val now = at(2024, 3, 11, 21)
        // The items are newest first: two fall on now's local day, two on the previous day and one
        // earlier.
        val items = listOf(at(2024, 3, 11, 20), at(2024, 3, 11, 0, 30), at(2024, 3, 10, 23, 59), at(2024, 3, 10, 0, 10), at(2024, 3, 5, 9))
        val sections = AlertsLogic.sectionsByDay(items, { it }, now, ny)
        // Labels are "Today", "Yesterday", and "MMM d" for older days.
        assertEquals(listOf("Today", "Yesterday", "Mar 5"), sections.map { it.first })
        // Sections keep the items in input order within each day.
        assertEquals(listOf(items.take(2), items.subList(2, 4), items.drop(4)), sections.map { it.second })
        // 23:59 still belongs to its own local day.
        assertEquals("Mar 5", AlertsLogic.dayLabel(at(2024, 3, 5, 23, 59), now, ny))
        assertEquals(emptyList<Pair<String, List<Long>>>(), AlertsLogic.sectionsByDay(emptyList<Long>(), { it }, now, ny))
    }

    @Test fun filtersBecomeQueryParams() {
        val now = at(2024, 3, 11, 21)
        val none = AlertsLogic.queryParams(AlertsLogic.Filters(), now, ny)
        assertEquals(AlertsLogic.QueryParams(emptyList(), null, null), none)

        // Toggling adds a missing severity and removes a present one: {high} becomes {high,
        // critical}, then {critical}.
        val sev = AlertsLogic.toggleSeverity(AlertsLogic.toggleSeverity(setOf("high"), "critical"), "high")
        val all = AlertsLogic.queryParams(AlertsLogic.Filters(sev, today = true, ruleId = 7), now, ny)
        // today = true sets the lower bound to local midnight of now's day; with no filters every
        // field is empty or null.
        assertEquals(AlertsLogic.QueryParams(listOf("critical"), 7, at(2024, 3, 11, 0)), all)
    }
}
