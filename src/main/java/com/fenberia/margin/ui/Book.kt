/*
 * Shows the detail screen for one book. It collects the book and every reading session from the
 * repository, keeps only this book's sessions and works out day counts and a pages-a-day rate from
 * them. It then lays out a header, a progress bar, a per-day chart and a list of facts, with the
 * content chosen by the book's shelf. Bottom buttons and the remove control start repository
 * changes in coroutines tied to the composition's scope. Line draws each label and value row in
 * the facts list.
 */
package com.fenberia.margin.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Shelf
import com.fenberia.margin.repo
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlin.math.ceil

@Composable
fun BookScreen(id: Long, onBack: () -> Unit, onLog: (Long) -> Unit) {
    val context = LocalContext.current
    val repo = context.repo
    val scope = rememberCoroutineScope()
    // The flow starts as null, so the first compositions draw nothing until the book arrives.
    val book by repo.book(id).collectAsStateWithLifecycle(initialValue = null)
    val sessions by repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    var confirmRemove by remember { mutableStateOf(false) }

    // the user picks a cover image from the device
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { setCoverFromUri(context, uri, repo, id) }
    }

    // The state, scope and launcher are all set up above this early return, so they are created on
    // every composition whether or not the book has loaded yet.
    val b = book ?: return
    val today = LocalDate.now().toEpochDay()
    val mine = sessions.filter { it.bookId == id }
    val todayPages = mine.filter { it.day == today }.sumOf { it.pages }
    // Falls back to the earliest session day, then to today, so a book with no start day and no
    // sessions counts as started today.
    val started = b.startedDay ?: mine.minOfOrNull { it.day } ?: today
    // A reading book and a finished book with no finish day both end today. For example, started
    // day 100 and ended day 109 give took = 10.
    val ended = if (b.shelf == Shelf.FINISHED) (b.finishedDay ?: today) else today
    val took = ended - started + 1                  // days from start to end, inclusive
    val span = took.toInt().coerceIn(1, 60)         // the chart shows at most 60 days
    // Distinct session days, at least 1. For example, sessions of 10 and 20 pages on day 5 and 30
    // on day 6 give 2 days.
    val daysRead = mine.map { it.day }.distinct().size.coerceAtLeast(1)
    val rate = (mine.sumOf { it.pages } / daysRead).coerceAtLeast(1)

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            BackBar(onBack = onBack) {
                Text(
                    text = if (confirmRemove) "Sure?" else "Remove",
                    style = T.small.copy(color = if (confirmRemove) C.ink else C.sub),
                    modifier = Modifier.tap {
                        // Removing takes two taps. The first only flips the label to "Sure?", and
                        // the second removes the book and passes onBack so it can run afterwards.
                        if (confirmRemove) scope.launch { removeBook(repo, id, onBack) }
                        else confirmRemove = true
                    },
                )
            }

            // header
            Row(Modifier.padding(horizontal = 24.dp), Arrangement.Start, Alignment.Bottom) {
                if (b.shelf == Shelf.FINISHED) {
                    // A finished book shows its end month and year. Other books show a cover that
                    // opens the image picker when tapped.
                    MadeBook(b.title, b.author, Period.month(LocalDate.ofEpochDay(ended)) + " " + LocalDate.ofEpochDay(ended).year, Modifier.width(104.dp))
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Cover(b.coverUrl, b.title, Modifier.width(96.dp).height(144.dp).tap {
                            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        })
                        Spacer(Modifier.height(8.dp))
                        Text(text = "Change cover", style = T.tiny.copy(color = C.sub))
                    }
                }
                Spacer(Modifier.width(18.dp))
                Column(Modifier.padding(bottom = 4.dp)) {
                    Text(text = b.title, style = T.title.copy(fontSize = 22.sp, lineHeight = 28.sp))
                    Spacer(Modifier.height(4.dp))
                    Text(text = b.author.ifBlank { "Unknown author" }, style = T.sub)
                    Text(text = fmt(b.pages) + " pages", style = T.small)
                }
            }

            Spacer(Modifier.height(28.dp))

            if (b.shelf == Shelf.WANT) {
                Hairline()
                // At a fixed 30 pages a day, a 250-page book gives ceil(8.33) = 9 days.
                val est = ceil(b.pages / 30.0).toInt()
                Text(text = "On your want to read list. At 30 pages a day it takes about " + est + " days.", modifier = Modifier.padding(24.dp), style = T.sub)
                Hairline()
            } else {
                // progress
                Hairline()
                FillRow(
                    listOf(
                        (b.page - todayPages).coerceAtLeast(0).toFloat() / b.pages to C.fillRead,
                        (todayPages.toFloat() / b.pages) to C.fillToday,
                    ),
                    height = 96.dp,
                    edge = C.fillEdge,
                ) { ink, sub ->
                    Column(Modifier.weight(1f)) {
                        Text(text = if (b.shelf == Shelf.FINISHED) "Finished" else "Page " + b.page, style = T.fig.copy(color = ink, fontSize = 26.sp))
                        // Today's count takes the place of pages left whenever any pages were
                        // logged today.
                        Text(text = if (todayPages > 0) "$todayPages read today" else (fmt(b.pages - b.page) + " pages left"), style = T.small.copy(color = sub))
                    }
                    Text(text = (b.progress * 100).toInt().toString() + "%", style = T.fig.copy(color = ink, fontSize = 26.sp))
                }
                Hairline()

                // daily spread
                val byDay = (0 until span).map { i -> mine.filter { it.day == ended - span + 1 + i }.sumOf { it.pages } }
                Spacer(Modifier.height(26.dp))
                Section("Pages each day")
                Spacer(Modifier.height(14.dp))
                // Only a book still being read highlights its last bar, which is today; -1
                // highlights none. Wide charts of more than 20 days use narrower gaps.
                Columns(byDay, tall = 110.dp, highlight = byDay.lastIndex.takeIf { b.shelf == Shelf.READING } ?: -1, gap = if (span > 20) 2.dp else 4.dp)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), Arrangement.SpaceBetween, Alignment.Top) {
                    // The first label is the chart's first day, which is later than the start day
                    // when the span was capped at 60.
                    val d0 = LocalDate.ofEpochDay(ended - span + 1)
                    Text(text = Period.month(d0) + " " + d0.dayOfMonth, style = T.tiny)
                    val endLabel = if (b.shelf == Shelf.READING) "Today" else { val d1 = LocalDate.ofEpochDay(ended); Period.month(d1) + " " + d1.dayOfMonth }
                    Text(text = endLabel, style = T.tiny)
                }

                // facts
                Spacer(Modifier.height(18.dp))
                Column(Modifier.padding(horizontal = 24.dp)) {
                    val s0 = LocalDate.ofEpochDay(started)
                    Line("Started", Period.month(s0) + " " + s0.dayOfMonth + ", " + s0.year)
                    Line("Pages a day", rate.toString())
                    Line("Days you read", daysRead.toString())
                    if (b.shelf == Shelf.READING) {
                        // Pages left divided by the rate, rounded up and counted from now. For
                        // example, 180 pages left at 30 a day is 6 days, and at 40 a day 4.5
                        // rounds up to 5.
                        val finishBy = LocalDate.now().plusDays(ceil((b.pages - b.page).toDouble() / rate).toLong())
                        Line("Finish by", Period.month(finishBy) + " " + finishBy.dayOfMonth, last = true)
                    } else {
                        // The took value is inclusive and not capped, unlike the chart span.
                        Line("Took", "$took days", last = true)
                    }
                }
            }

            Spacer(Modifier.height(120.dp))
        }

        // action
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(24.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reading offers finish and log, a wanted book can be started, and a finished book can
            // be read again. Each shelf change goes through the repository in a coroutine.
            when (b.shelf) {
                Shelf.READING -> {
                    Pill("Finished", { scope.launch { markFinished(repo, id) } }, Modifier.weight(1f), ghost = true)
                    Pill("Log pages", { onLog(id) }, Modifier.weight(1f))
                }
                Shelf.WANT -> Pill("Start reading", { scope.launch { startReading(repo, id) } }, Modifier.weight(1f))
                Shelf.FINISHED -> Pill("Read it again", { scope.launch { resumeReading(repo, id) } }, Modifier.weight(1f), ghost = true)
            }
        }
    }
}

/**
 * Shows the label on the left, taking the spare width, and the value on the right. A hairline
 * divides the rows, and the final row sets last to leave it out.
 */
@Composable
private fun Line(label: String, value: String, last: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 13.dp),
        Arrangement.Start,
        Alignment.Top,
    ) {
        Text(text = label, modifier = Modifier.weight(1f), style = T.sub.copy(fontSize = 14.sp))
        Text(text = value, style = T.text)
    }
    if (!last) Hairline()
}
