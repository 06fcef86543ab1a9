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
