package com.fenberia.margin.data

import java.time.LocalDate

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
