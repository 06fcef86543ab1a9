package com.fenberia.margin.ui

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Person
import com.fenberia.margin.data.Span
import com.fenberia.margin.data.currentIndex
import com.fenberia.margin.data.pagesByDay
import com.fenberia.margin.data.series
import com.fenberia.margin.data.seriesLabels
import com.fenberia.margin.data.sumIn
import com.fenberia.margin.getMargin
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Order must match the tab labels Week, Month, Year, because the selected tab index is looked up
 * here.
 */
private val profileSpans = listOf(Span.WEEK, Span.MONTH, Span.YEAR)

@Composable
fun ProfileScreen(friendId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val margin = ctx.getMargin()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val sessions by margin.repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    val social by margin.social.friends.collectAsStateWithLifecycle()
    val online by margin.social.online.collectAsStateWithLifecycle()
    val me by margin.social.me.collectAsStateWithLifecycle()
    val loaded = remember { mutableStateOf<Person?>(null) }
    val copied = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // Keyed on retry so a friend action can force a fresh lookup. While offline nothing is fetched
    // and the last loaded person stays in place.
    LaunchedEffect(friendId, retry.intValue, online) {
        if (!online) return@LaunchedEffect
        // A failed lookup clears the loaded person, so the screen falls back to the matching entry
        // in the friends list.
        loaded.value = runCatching { margin.social.find(friendId) }.getOrNull()
    }

    val person = loaded.value ?: social.friends.firstOrNull { it.friendId == friendId }

    val byDay = pagesByDay(sessions)
    // Index 1 is Span.MONTH in profileSpans, matching the initial period below.
    val span = remember { mutableIntStateOf(1) }
    val period = remember { mutableStateOf(Period.now(Span.MONTH)) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BackBar(onBack = onBack)

        // Checked before the null person, so offline shows the offline notice rather than
        // "Loading".
        if (!online) {
            Offline()
            return@Column
        }

        if (person == null) {
            Text("Loading", style = T.sub, modifier = Modifier.padding(24.dp))
            return@Column
        }

        // Counts as friends if either the fetched status says so or the person is in the local
        // friends list.
        val friends = person.status == "friends" || social.friends.any { it.friendId == friendId }

        Column(Modifier.padding(horizontal = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(person.initial, size = 72.dp, photoUrl = margin.social.avatarUrl(person.avatar))
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(person.name, style = T.title.copy(fontSize = 26.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("On Margin since ${monthYear(person.createdAt)}", style = T.small)
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Friend ID", style = T.small)
                    Text(Identity.prettyId(person.friendId), style = T.fig.copy(fontSize = 20.sp, letterSpacing = 2.sp))
                }
                Chip(if (copied.value) "Copied" else "Copy ID") {
                    // Copies the raw ID, not the prettified form shown above.
                    clipboard.setText(AnnotatedString(person.friendId))
                    copied.value = true
                }
            }
            Spacer(Modifier.height(14.dp))
            Socials(person)
            Spacer(Modifier.height(18.dp))
            FigurePair(
                left = { Figure(person.booksFinished.fmt(), "books finished", it) },
                right = { Figure(person.pagesTotal.fmt(), "pages read", it) },
            )
        }

        if (!friends) {
            Spacer(Modifier.height(24.dp))
            Column(Modifier.padding(horizontal = 24.dp)) {
                FriendAction(person) { retry.intValue += 1 }
                Spacer(Modifier.height(12.dp))
                Text("You'll see their reading once you're friends.", style = T.small)
            }
        } else {
            // What the friend is reading now.
            person.reading?.let { reading ->
                Spacer(Modifier.height(24.dp))
                Section("Reading now")
                Spacer(Modifier.height(10.dp))
                Hairline()
                FillRow(
                    listOf((if (reading.pages > 0) reading.page.toFloat() / reading.pages else 0f) to C.fillRead),
                    height = 84.dp, edge = C.fillEdge,
                ) { fill, edge ->
                    Cover(reading.cover, reading.title, Modifier.width(38.dp).height(57.dp))
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(reading.title, style = T.body.copy(color = fill), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("Page ${reading.page} of ${reading.pages}", style = T.small.copy(color = edge))
                    }
                    // Integer division rounds down. For example, page 57 of 200 shows 28%. Zero
                    // total pages shows 0% instead of dividing by zero.
                    val pct = if (reading.pages > 0) reading.page * 100 / reading.pages else 0
                    Text("$pct%", style = T.figSm.copy(color = fill, fontSize = 20.sp))
                }
                Hairline()
            }

            // Pages of both of you, compared over the selected period.
            val theirs = person.byDay.sumIn(period.value)
            val mine = byDay.sumIn(period.value)

            Spacer(Modifier.height(24.dp))
            ThinTabs(
                labels = listOf("Week", "Month", "Year"),
                selected = span.intValue,
                onSelect = { i -> span.intValue = i; period.value = Period.now(profileSpans[i]) },
            )
            PeriodStepper(
                label = period.value.label,
                canForward = !period.value.isCurrent,
                onBack = { period.value = period.value.shift(-1) },
                onForward = { period.value = period.value.shift(1) },
            )

            Spacer(Modifier.height(10.dp))
            Hairline()
            // Both rows share one maximum so their bars are drawn on the same scale.
            val top = max(theirs, mine)
            // A tie puts them first and you second, so two rows never share rank 1. For example,
            // 40 pages each gives them 1 and you 2.
            val theirPlace = if (theirs >= mine) 1 else 2
            LeaderRow(rank = theirPlace, name = person.name, value = theirs, maxValue = top, accent = false,
                photoUrl = margin.social.avatarUrl(person.avatar))
            Hairline()
            // Strictly greater, the mirror of the rule above, so exactly one row gets rank 1.
            val myPlace = if (mine > theirs) 1 else 2
            LeaderRow(rank = myPlace, name = margin.identity.name, value = mine, maxValue = top, accent = true,
                photoUrl = margin.social.avatarUrl(me?.avatar))
            Hairline()

            // Positive means they read more, negative means you did.
            val diff = theirs - mine
            val gap = when {
                // Checked first so that two zero totals read as no activity rather than "Level."
                theirs == 0 && mine == 0 -> "Neither of you logged pages here."
                diff > 0 -> "${person.name} is ${diff.fmt()} pages ahead."
                diff < 0 -> "You're ${(-diff).fmt()} pages ahead."
                else -> "Level."
            }
            Text(gap, style = T.small, modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp))

            Spacer(Modifier.height(8.dp))
            Section(if (period.value.span == Span.YEAR) "Pages each month" else "Pages each day", meta = person.name)
            Spacer(Modifier.height(14.dp))
            Columns(
                heights = person.byDay.series(period.value),
                pastCount = currentIndex(period.value),
                labels = seriesLabels(period.value),
                gap = if (period.value.span == Span.MONTH) 2.dp else 4.dp,
                color = C.column,
            )

            person.since?.let {
                Text("Friends since ${fullDate(it)}", style = T.small, modifier = Modifier.padding(24.dp))
            }

            val armed = remember { mutableStateOf(false) }
            Text(
                if (armed.value) "Tap again to remove ${person.name}" else "Remove friend",
                style = T.small,
                modifier = Modifier.padding(horizontal = 24.dp).tap {
                    // The first tap only arms the button. Removal needs a second tap, and the
                    // button stays armed after that.
                    if (!armed.value) { armed.value = true; return@tap }
                    scope.launch {
                        // A failed removal is swallowed, and the screen still navigates back.
                        runCatching { margin.social.remove(person.friendId) }
                        onBack()
                    }
                },
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun FriendAction(person: Person, onChange: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val margin = LocalContext.current.getMargin()

    fun label() = when (person.status) {
        "friends" -> "Friends"
        "incoming" -> "Accept request"
        "outgoing" -> "Cancel request"
        else -> "Add friend"
    }

    fun go() {
        // Ignores taps while a request is in flight, so one tap sends at most one request.
        if (busy.value) return
        busy.value = true
        scope.launch {
            when (person.status) {
                "friends" -> {}
                "incoming" -> {
                    runCatching {
                        val id = margin.social.requests.value.incoming
                            .firstOrNull { it.fromId == person.friendId }?.id ?: return@launch
                        margin.social.accept(id)
                    }
                }
                "outgoing" -> runCatching {
                    val id = margin.social.requests.value.outgoing
                        .firstOrNull { it.toId == person.friendId }?.id ?: return@launch
                    margin.social.cancelRequest(id)
                }
                else -> runCatching { margin.social.send(person.friendId) }
            }
            busy.value = false
            // Bumps the caller's retry counter, which reloads the person so the status and label
            // update.
            onChange()
        }
    }

    Text(label(), style = T.body, modifier = Modifier.fillMaxWidth().tap { go() })
}
