package dev.nortetra.app.ui.alerts

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure, framework-free alerts rules: persisted-filter → query parameters, and grouping alerts by
 * calendar day (local zone) for the day-sectioned feed.
 */
object AlertsLogic {

    /**
     * Alerts screen filters. `today` narrows to the current local day; `ruleId` narrows to one
     * rule.
     */
    data class Filters(
        val severities: Set<String> = emptySet(),
        val today: Boolean = false,
        val ruleId: Int? = null,
    )

    /**
     * A null sinceTs or ruleId means no bound on that field.
     */
    data class QueryParams(
        val severities: List<String>,
        val ruleId: Int?,
        val sinceTs: Long?,
    )

    /** Build the query parameters; `today` → start of the current local day. */
    fun queryParams(filters: Filters, nowMillis: Long, zone: ZoneId): QueryParams = QueryParams(
        severities = filters.severities.toList(),
        ruleId = filters.ruleId,
        sinceTs = if (filters.today) startOfDay(nowMillis, zone) else null,
    )

    /** Toggle a severity in/out of the multi-select set. */
    fun toggleSeverity(current: Set<String>, severity: String): Set<String> =
        if (severity in current) current - severity else current + severity

    /** Epoch-millis of local midnight that starts the day containing [nowMillis]. */
    fun startOfDay(nowMillis: Long, zone: ZoneId): Long =
        localDate(nowMillis, zone).atStartOfDay(zone).toInstant().toEpochMilli()

    /** Section header for a timestamp: "Today", "Yesterday", or "MMM d" (local zone). */
    fun dayLabel(epochMillis: Long, nowMillis: Long, zone: ZoneId): String =
        dayLabel(localDate(epochMillis, zone), localDate(nowMillis, zone))

    private fun dayLabel(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "Today"
        // Works on LocalDate, so a 23- or 25-hour day around a DST change still counts as
        // yesterday.
        today.minusDays(1) -> "Yesterday"
        else -> date.format(DATE_FORMAT)
    }

    /**
     * Group items by local calendar day of `timestampOf`, preserving the input order within
     * each day. Days appear in the order they are first seen in the input.
     */
    fun <T> sectionsByDay(
        items: List<T>,
        timestampOf: (T) -> Long,
        nowMillis: Long,
        zone: ZoneId,
    ): List<Pair<String, List<T>>> {
        // Computed once so every section is labelled against the same day.
        val today = localDate(nowMillis, zone)
        val order = mutableListOf<LocalDate>()
        val byDay = LinkedHashMap<LocalDate, MutableList<T>>()
        for (item in items) {
            val date = localDate(timestampOf(item), zone)
            // The lambda runs only the first time a date is seen, so each day enters order once,
            // in first-seen order.
            byDay.getOrPut(date) { order.add(date); mutableListOf() }.add(item)
        }
        // getValue cannot miss because every date in order was put into byDay; empty input gives
        // an empty list.
        return order.map { dayLabel(it, today) to byDay.getValue(it) }
    }

    private fun localDate(epochMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /**
     * A fixed locale keeps month names the same on every device, e.g. "Mar 5".
     */
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d", Locale.US)
}
