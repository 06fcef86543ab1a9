/*
 * Shows your own reading totals for one week, month or year, built from the sessions in the
 * repository. Sessions are collected as a flow and folded into pages per day on each
 * recomposition; the chosen Period then picks the total, the daily average and the chart's series.
 * Tabs choose the span and reset to the current period, while the stepper shifts back and forth by
 * whole periods. The streak always comes from every day on record, whatever period is shown.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Span
import com.fenberia.margin.data.currentIndex
import com.fenberia.margin.data.pagesByDay
import com.fenberia.margin.data.series
import com.fenberia.margin.data.seriesLabels
import com.fenberia.margin.data.streak
import com.fenberia.margin.data.sumIn
import com.fenberia.margin.repo

/**
 * The order must match the tab labels, because the tab index is used to look up the span.
 */
private val statsSpans = listOf(Span.WEEK, Span.MONTH, Span.YEAR)

/** Your own pages for a week, month or year, stepping back through earlier ones. */
@Composable
fun Stats() {
    val sessions by LocalContext.current.repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    val byDay = pagesByDay(sessions)
    // The tab index survives saved-state restore, while period is only remembered and starts again
    // at the current week.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var period by remember { mutableStateOf(Period.now(Span.WEEK)) }
    val total = byDay.sumIn(period)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("Stats", Modifier.padding(start = 24.dp, top = 16.dp), style = T.title)
        Spacer(Modifier.height(12.dp))
        // Changing the tab always jumps to the current period of the new span, not to the one
        // holding the date being viewed.
        ThinTabs(listOf("Week", "Month", "Year"), tab) { tab = it; period = Period.now(statsSpans[it]) }
        // Forward is only offered while the period is not the current one, so you cannot step into
        // the future.
        PeriodStepper(period.label, !period.isCurrent, { period = period.shift(-1) }, { period = period.shift(1) })
        Spacer(Modifier.height(14.dp))
        Box(Modifier.padding(horizontal = 24.dp)) {
            FigurePair(
                { Figure(fmt(total), "pages", it) },
                { Figure(fmt(total / period.elapsedDays), "pages a day", it) },
            )
        }
        Text("Streak: ${streak(byDay)} days", style = T.small, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        Spacer(Modifier.height(20.dp))
        Section(if (period.span == Span.YEAR) "Pages each month" else "Pages each day")
        Spacer(Modifier.height(14.dp))
        Columns(
            byDay.series(period), highlight = currentIndex(period), labels = seriesLabels(period),
            gap = if (period.span == Span.MONTH) 2.dp else 4.dp,
        )
        Spacer(Modifier.height(30.dp))
    }
}
