/*
 * Builds the home screen from live data: page totals for today and this week, the reading streak,
 * books on the reading shelf, a leaderboard of friends' pages for today and an app update banner.
 * The screen collects flows from the app's repo, social and updates objects as lifecycle-aware
 * state, then derives every figure again on each recomposition, with nothing remembered between
 * passes. BookRow draws a book as a row whose background fill comes from bookFills, split into
 * pages read earlier and pages read today. UpdateRow reads the updates state on its own and
 * renders nothing unless an update is pending.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Person
import com.fenberia.margin.data.Shelf
import com.fenberia.margin.data.Span
import com.fenberia.margin.data.Updates
import com.fenberia.margin.data.pagesByDay
import com.fenberia.margin.data.streak
import com.fenberia.margin.data.sumIn
import com.fenberia.margin.margin
import kotlinx.coroutines.launch
import java.time.LocalDate

@Composable
fun TodayScreen(
    onLog: (Long) -> Unit, onBook: (Long) -> Unit, onFriends: () -> Unit,
    onAdd: () -> Unit, onMe: () -> Unit, onAddFriend: () -> Unit,
) {
    val m = LocalContext.current.margin
    // The repo flows need an empty-list initial value until they first emit; the social flows are
    // collected without one, which the lifecycle collect only allows for a StateFlow.
    val books by m.repo.books.collectAsStateWithLifecycle(initialValue = emptyList())
    val sessions by m.repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    val friendsList by m.social.friends.collectAsStateWithLifecycle()
    val online by m.social.online.collectAsStateWithLifecycle()
    val me by m.social.me.collectAsStateWithLifecycle()

    // byDay maps an epoch day to the pages read that day, so the lookups below use today's epoch
    // day as the key.
    val byDay = pagesByDay(sessions)
    val today = LocalDate.now().toEpochDay()
    val todayPages = byDay[today] ?: 0
    val weekPages = byDay.sumIn(Period.now(Span.WEEK))
    // lastTouch holds each book's latest session time, and a reading book with no sessions falls
    // back to addedAt. For example, book A added at 100 with a session at 500 sorts before book B
    // added at 300 with no sessions.
    val lastTouch = sessions.groupBy { it.bookId }.mapValues { (_, s) -> s.maxOf { it.at } }
    val reading = books.filter { it.shelf == Shelf.READING }
        .sortedByDescending { lastTouch[it.id] ?: it.addedAt }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(
                Modifier.fillMaxWidth().padding(start = 24.dp, end = 20.dp, top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Margin", style = T.logo, modifier = Modifier.weight(1f))
                Box(Modifier.tap(onMe)) {
                    // The initial is the name's first character in upper case, or "?" when that
                    // character is blank or the name is empty, so "ada" gives "A".
                    Avatar(m.identity.name.take(1).uppercase().ifBlank { "?" }, true,
                        34.dp, m.social.avatarUrl(me?.avatar))
                }
            }
            UpdateRow()
            Spacer(Modifier.height(26.dp))
            Box(Modifier.padding(horizontal = 24.dp)) {
                FigurePair(
                    { Figure(fmt(todayPages), "pages today", it) },
                    { Figure(fmt(weekPages), "pages this week", it) },
                )
            }
            Spacer(Modifier.height(6.dp))
            // A streak of 1 gets the singular label; 0 or less shows the prompt to start one.
            val streak = streak(byDay)
            Text(
                when { streak > 1 -> "$streak days in a row"; streak == 1 -> "1 day in a row"; else -> "Read a page to start a streak" },
                style = T.small, modifier = Modifier.padding(horizontal = 24.dp),
            )
            Spacer(Modifier.height(26.dp))
            // The count label appears only when two or more books are being read.
            Section(
                "Currently reading", see = if (reading.size > 1) "${reading.size} books" else null,
            )
            Spacer(Modifier.height(12.dp))
            Hairline()
            // With no reading books, a tappable prompt opens onAdd in place of the list.
            if (reading.isEmpty()) {
                Column(Modifier.fillMaxWidth().clickable(onClick = onAdd).padding(horizontal = 24.dp, vertical = 18.dp)) {
                    Text("Nothing on the go", style = T.body)
                    Text("Add a book from your library to start logging pages.", style = T.small)
                }
                Hairline()
            }
            reading.forEach { b ->
                val day = sessions.filter { it.bookId == b.id && it.day == today }.sumOf { it.pages }
                BookRow(b, todayPages = day, onClick = { onBook(b.id) })
                Hairline()
            }
            Spacer(Modifier.height(30.dp))
            Section("Friends today",
                see = if (friendsList.friends.isNotEmpty()) "See all" else null, onSee = onFriends,
            )
            Spacer(Modifier.height(10.dp))
            Hairline()
            // The offline notice wins even when a friends list is already loaded.
            if (!online) {
                Text("Friends show up when you're online.", style = T.small,
                    modifier = Modifier.padding(24.dp))
            } else if (friendsList.friends.isNotEmpty()) {
                // A null person marks the user's own row.
                val rows = friendsList.friends.map { f ->
                    Triple<Person?, Int, Boolean>(f, f.byDay[today] ?: 0, false)
                } + Triple(null, todayPages, true)
                // The sort is stable, so on equal pages the user's row, appended last, ranks below
                // friends. Friends at 12 and 5 with the user at 12 rank as friend 1, user 2,
                // friend 3.
                val sorted = rows.sortedByDescending { it.second }
                // rows always holds at least the user's row, so maxOf has a value; top is handed
                // to every LeaderRow as the leader's count.
                val top = sorted.maxOf { it.second }
                sorted.forEachIndexed { i, (person, pages, isMe) ->
                    val name = person?.name ?: m.identity.name
                    val avatar = if (isMe) me?.avatar else person?.avatar
                    LeaderRow(i + 1, name, pages, top, isMe, m.social.avatarUrl(avatar),
                        onFriends, 58.dp)
                    Hairline()
                }
            } else {
                Column(Modifier.fillMaxWidth().clickable(onClick = onAddFriend).padding(horizontal = 24.dp, vertical = 18.dp)) {
                    Text("Add a friend to compare pages", style = T.body)
                    Text("Your Friend ID is ${Identity.prettyId(m.identity.friendId.orEmpty())}", style = T.small)
                }
            }
            // The tall bottom spacer lets the last rows scroll clear of the gradient and the pill
            // that overlay the bottom.
            Spacer(Modifier.height(120.dp))
        }
        // The overlay shows only while something is being read, because the pill logs pages for
        // reading.first(), the book with the most recent session.
        if (reading.isNotEmpty()) {
            // A 110 dp fade from transparent background to solid background sits behind the pill,
            // so scrolled content does not clash with it.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .height(110.dp)
                    .background(Brush.verticalGradient(
                        listOf(C.bg.copy(alpha = 0f), C.bg, C.bg)
                    ))
            )
            Pill("Log pages", { onLog(reading.first().id) },
                Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp))
        }
    }
}

/**
 * The default for parts is evaluated from the b and todayPages passed in the same call; callers
 * can pass their own fills or caption instead.
 */
@Composable
fun BookRow(
    b: Book, todayPages: Int = 0, height: Dp = 92.dp, caption: String? = null,
    parts: List<Pair<Float, Color>> = bookFills(b, todayPages), onClick: () -> Unit,
) {
    FillRow(
        fills = parts,
        modifier = Modifier.clickable(onClick = onClick),
        height = height,
        edge = C.fillEdge,
    ) { ink, sub ->
        Cover(b.coverUrl, b.title, Modifier.width(44.dp).height(66.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(b.title, style = T.body.copy(color = ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(caption ?: "Page ${b.page} of ${b.pages}", style = T.small.copy(color = sub))
            if (todayPages > 0)
                Text("$todayPages today", style = T.small.copy(color = ink))
        }
        Spacer(Modifier.width(10.dp))
        // The percentage is truncated, not rounded, so a progress of 0.999 reads 99%.
        Text("${(b.progress * 100).toInt()}%",
            style = T.figSm.copy(color = ink, fontSize = 20.sp))
    }
}

/** The progress fill of a book row: pages read before today, then today's. */
fun bookFills(b: Book, todayPages: Int): List<Pair<Float, Color>> = listOf(
    (b.page - todayPages).coerceAtLeast(0).toFloat() / b.pages to C.fillRead,
    todayPages.toFloat() / b.pages to C.fillToday,
)

/** Row for a pending app update; the fill shows download progress and a tap acts on the update. */
@Composable
fun UpdateRow() {
    val m = LocalContext.current.margin
    val scope = rememberCoroutineScope()
    val state by m.updates.state.collectAsStateWithLifecycle()
    // In the None state nothing is emitted, not even the spacer or hairlines.
    if (state is Updates.State.None) return
    // The release info is taken from whichever state carries it; any other state also returns with
    // nothing drawn.
    val latest = (state as? Updates.State.Available)?.latest
        ?: (state as? Updates.State.Downloading)?.latest
        ?: (state as? Updates.State.Ready)?.latest
        ?: (state as? Updates.State.Failed)?.latest ?: return
    // Only Downloading reports real progress; Ready fills the row completely, while Available and
    // Failed leave it empty.
    val progress = (state as? Updates.State.Downloading)?.progress
        ?: if (state is Updates.State.Ready) 1f else 0f
    Spacer(Modifier.height(18.dp))
    Hairline()
    FillRow(
        fills = listOf(progress to C.ink),
        modifier = Modifier.clickable { scope.launch { todayUpdateDownload(m) } },
        height = 70.dp,
        base = C.bg,
    ) { ink, sub ->
        Column(Modifier.weight(1f)) {
            Text("Margin ${latest.version} is ready", style = T.body.copy(color = ink))
            // The subtitle follows the state: Failed shows its own message, and Available shows
            // the release notes or a default line when the notes are blank.
            Text(when (val s = state) {
                is Updates.State.Downloading -> "Downloading, ${(progress * 100).toInt()}%"
                is Updates.State.Ready -> "Tap to install. Your books and logs stay."
                is Updates.State.Failed -> s.message
                else -> latest.notes.ifBlank { "Tap to update. Your books and logs stay." }
            }, style = T.small.copy(color = sub), maxLines = 2)
        }
        // The trailing label is blank while downloading, since the subtitle already shows the
        // percentage.
        Text(when (state) { is Updates.State.Downloading -> ""; is Updates.State.Ready -> "Install"; else -> "Update" },
            style = T.body.copy(color = ink))
    }
    Hairline()
}
