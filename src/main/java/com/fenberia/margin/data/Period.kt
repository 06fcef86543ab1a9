package com.fenberia.margin.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** A calendar span. Everything is LocalDate arithmetic — ISO weeks
 *  (Mon–Sun) and calendar months via java.time, so nothing hand-rolls date math. */
data class Period(val span: Span, val anchor: LocalDate) {

    val start: LocalDate = when (span) {
        Span.DAY -> anchor
        // A Sunday anchor steps back six days; a Monday anchor stays put.
        Span.WEEK -> anchor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        Span.MONTH -> anchor.withDayOfMonth(1)
        Span.YEAR -> anchor.withDayOfYear(1)
    }

    val end: LocalDate = when (span) {
        Span.DAY -> anchor
        Span.WEEK -> start.plusDays(6)
        // Last day of the month is next month's first day minus one, so a leap February ends on
        // the 29th.
        Span.MONTH -> start.plusMonths(1).minusDays(1)
        Span.YEAR -> start.plusYears(1).minusDays(1)
    }

    fun contains(day: LocalDate): Boolean = !day.isBefore(start) && !day.isAfter(end)

    fun contains(epochDay: Long): Boolean =
        epochDay in start.toEpochDay()..end.toEpochDay()

    /**
     * Only the anchor moves, and start and end are recomputed. A month shift from day 31 clamps to
     * a shorter month's last day, which still lands in the right month.
     */
    fun shift(by: Int): Period = copy(anchor = when (span) {
        Span.DAY -> anchor.plusDays(by.toLong())
        Span.WEEK -> anchor.plusWeeks(by.toLong())
        Span.MONTH -> anchor.plusMonths(by.toLong())
        Span.YEAR -> anchor.plusYears(by.toLong())
    })

    val isCurrent: Boolean get() = contains(LocalDate.now())

    val days: Int get() = (end.toEpochDay() - start.toEpochDay() + 1).toInt()
    /** Days elapsed inside the period, capped at today. */
    val elapsedDays: Int get() {
        val today = LocalDate.now()
        // A period starting after today yields zero or less here, so the result is clamped to 1.
        return ((if (end.isAfter(today)) today else end).toEpochDay() - start.toEpochDay() + 1).toInt().coerceAtLeast(1)
    }

    /** Display name: relative words for the current day or week, dates + month name for
     *  the past — "Apr 12 to 18", never raw M/D. */
    val label: String get() {
        val today = LocalDate.now()
        return when (span) {
            Span.DAY -> when (anchor) {
                today -> "Today"
                today.minusDays(1) -> "Yesterday"
                else -> "${month(anchor)} ${anchor.dayOfMonth}"
            }
            Span.WEEK -> when {
                isCurrent -> "This week"
                start.month == end.month -> "${month(start)} ${start.dayOfMonth} to ${end.dayOfMonth}"
                else -> "${month(start)} ${start.dayOfMonth} to ${month(end)} ${end.dayOfMonth}"
            }
            Span.MONTH -> "${start.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${start.year}"
            Span.YEAR -> start.year.toString()
        }
    }

    companion object {
        fun now(span: Span): Period = Period(span, LocalDate.now())

        fun month(d: LocalDate): String = d.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
    }
}

// ---- aggregation helpers -----------------------------------------------------

/** Sum a per-day pagesByDay map over a period. */
fun Map<Long, Int>.sumIn(p: Period): Int =
    p.start.toEpochDay().let { s -> p.end.toEpochDay().let { e -> filter { it.key in s..e }.values.sum() } }

/** Per-bin totals for a period: over a year, 12 monthly bins (Jan–Dec);
 *  otherwise one bin per day. */
fun Map<Long, Int>.series(p: Period): List<Int> = when (p.span) {
    // Each bin is a whole calendar month, built from day 1 of month m in the same year.
    Span.YEAR -> (1..12).map { m -> sumIn(Period(Span.MONTH, p.start.withMonth(m))) }
    else -> (0 until p.days).map { i -> this[p.start.toEpochDay() + i] ?: 0 }
}

/** Axis ticks per bar: 12 month letters for a year, 7 weekday letters for a
 *  week, none otherwise. */
fun seriesLabels(p: Period): List<String> = when (p.span) {
    Span.YEAR -> listOf("J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D")
    Span.WEEK -> listOf("M", "T", "W", "T", "F", "S", "S")
    else -> emptyList()
}

/** Which bar is "now" for a period, or -1. */
fun currentIndex(p: Period): Int {
    if (!p.isCurrent) return -1
    val today = LocalDate.now()
    return when (p.span) {
        // Month index 0–11 matches the twelve year bins; other spans use the day offset from
        // start.
        Span.YEAR -> today.monthValue - 1
        else -> (today.toEpochDay() - p.start.toEpochDay()).toInt()
    }
}

/** Consecutive days with ≥1 page, ending today (or yesterday if today is empty). */
fun streak(byDay: Map<Long, Int>): Int {
    val today = LocalDate.now().toEpochDay()
    // An empty today doesn't break the streak; counting starts from yesterday instead.
    var d = if ((byDay[today] ?: 0) == 0) today - 1 else today
    var n = 0
    while ((byDay[d] ?: 0) > 0) { n++; d-- }
    return n
}

/**
 * Sessions on the same day are summed into one entry.
 */
fun pagesByDay(sessions: List<Session>): Map<Long, Int> =
    sessions.groupBy { it.day }.mapValues { it.value.sumOf { s -> s.pages } }
