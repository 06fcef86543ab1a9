/*
 * Plain JVM tests, with no Robolectric runner, of Period and the helpers that work on a map from
 * epoch day to pages. Period gives the bounds, labels, shifts and elapsed days of weeks, months
 * and years; series buckets the map per period and currentIndex picks the bar for today. The tests
 * also cover streaks, pagesByDay from sessions, and a book's progress fraction.
 */
package com.fenberia.margin

import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Session
import com.fenberia.margin.data.Shelf
import com.fenberia.margin.data.Span
import com.fenberia.margin.data.currentIndex
import com.fenberia.margin.data.pagesByDay
import com.fenberia.margin.data.series
import com.fenberia.margin.data.streak
import com.fenberia.margin.data.sumIn
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Periods and the figures drawn from pages by day. */
class PeriodTest {
    private val today = LocalDate.now()
    private fun day(d: LocalDate) = d.toEpochDay()

    /**
     * Every test runs in the US locale, so month names and labels match the English strings.
     */
    @Before
    fun english() = Locale.setDefault(Locale.US)

    @Test
    fun weeksMonthsAndYears() {
        // Weeks run Monday to Sunday: Sunday 16 June 2024 falls in 10 to 16 June.
        val week = Period(Span.WEEK, LocalDate.of(2024, 6, 16)) // a Sunday
        assertEquals(LocalDate.of(2024, 6, 10) to LocalDate.of(2024, 6, 16), week.start to week.end)
        assertEquals("Jun 10 to 16", week.label)
        // A week spanning two months names both: Thursday 1 August 2024 sits in Jul 29 to Aug 4.
        assertEquals("Jul 29 to Aug 4", Period(Span.WEEK, LocalDate.of(2024, 8, 1)).label)
        val feb = Period(Span.MONTH, LocalDate.of(2024, 2, 10))
        assertEquals(LocalDate.of(2024, 2, 29), feb.end)
        assertEquals("February 2024", feb.label)
        // Shifting back from 31 March lands in February and starts on the 1st, not on an
        // impossible 31 February.
        assertEquals(LocalDate.of(2024, 2, 1), Period(Span.MONTH, LocalDate.of(2024, 3, 31)).shift(-1).start)
        assertEquals("2023", Period(Span.YEAR, LocalDate.of(2024, 5, 5)).shift(-1).label)
        // A past month counts all its days, 29 for February 2024; a future week counts 1.
        assertEquals(29, feb.elapsedDays)
        assertEquals("This week", Period.now(Span.WEEK).label)
        assertEquals(1, Period(Span.WEEK, today.plusWeeks(2)).elapsedDays)
    }

    @Test
    fun seriesAndTheCurrentBar() {
        val byDay = mapOf(day(LocalDate.of(2024, 1, 3)) to 5, day(LocalDate.of(2024, 1, 30)) to 7, day(LocalDate.of(2024, 3, 1)) to 2)
        // A year series has 12 monthly bars: January gets 5 + 7 = 12, March gets 2 and the other
        // months get 0.
        assertEquals(listOf(12, 0, 2) + List(9) { 0 }, byDay.series(Period(Span.YEAR, LocalDate.of(2024, 6, 1))))
        // A week series has 7 daily bars; 3 January 2024 is a Wednesday, so its 5 pages land at
        // index 2.
        assertEquals(listOf(0, 0, 5, 0, 0, 0, 0), byDay.series(Period(Span.WEEK, LocalDate.of(2024, 1, 3))))
        assertEquals(14, byDay.sumIn(Period(Span.YEAR, LocalDate.of(2024, 1, 1))))
        // A period that does not contain today has no current bar and gives -1.
        assertEquals(-1, currentIndex(Period(Span.WEEK, LocalDate.of(2024, 1, 3))))
        assertEquals(today.dayOfWeek.value - 1, currentIndex(Period.now(Span.WEEK)))
        assertEquals(today.monthValue - 1, currentIndex(Period.now(Span.YEAR)))
    }

    @Test
    fun streaksCountBackFromTodayOrYesterday() {
        val t = day(today)
        // With no pages today, counting starts at yesterday: t-1 and t-2 make 2, and the gap at
        // t-3 stops it before t-4.
        assertEquals(2, streak(mapOf(t - 1 to 3, t - 2 to 1, t - 4 to 9)))
        assertEquals(3, streak(mapOf(t to 1, t - 1 to 3, t - 2 to 1)))
        // Pages only two days back are too old to start a streak, so the result is 0.
        assertEquals(0, streak(mapOf(t - 2 to 1)))
    }

    @Test
    fun pagesByDayAndProgress() {
        val s = listOf(Session(bookId = 1, bookUid = "b", fromPage = 10, toPage = 25, day = 7), Session(bookId = 1, bookUid = "b", fromPage = 40, toPage = 25, day = 7),
            Session(bookId = 1, bookUid = "b", fromPage = 0, toPage = 4, day = 8))
        // Day 7 gets 15 from 10→25, and the backward 40→25 session adds nothing; day 8 gets 4.
        assertEquals(mapOf(7L to 15, 8L to 4), pagesByDay(s))
        fun book(page: Int, pages: Int) = Book(title = "B", author = "", pages = pages, coverUrl = null, shelf = Shelf.READING, page = page)
        // Progress is page over pages, capped at 1: 150/300 gives 0.5, 350/300 gives 1, and a book
        // of 0 pages gives 0 instead of dividing by zero.
        assertEquals(listOf(0.5f, 1f, 0f), listOf(book(150, 300), book(350, 300), book(5, 0)).map { it.progress })
    }
}
