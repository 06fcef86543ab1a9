package com.fenberia.margin.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.getMargin
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Span
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.pagesByDay
import com.fenberia.margin.data.sumIn
import kotlinx.coroutines.delay

/**
 * Indexed by the selected tab, so this order must match the tab labels passed to ThinTabs.
 */
private val boardSpans = listOf(Span.DAY, Span.WEEK, Span.MONTH, Span.YEAR)

@Composable
fun FriendsScreen(onProfile: (String) -> Unit, onAdd: () -> Unit) {
    val m = getMargin(LocalContext.current)
    val scope = rememberCoroutineScope()
    val sessions by m.repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    val pods by m.social.friends.collectAsStateWithLifecycle()
    val online by m.social.online.collectAsStateWithLifecycle()
    val meser by m.social.me.collectAsStateWithLifecycle()
    val myDays = pagesByDay(sessions)

    // Index into boardSpans; the default 1 selects Week, matching the initial period below.
    var tab by rememberSaveable { mutableIntStateOf(1) }       // Today/Week/Month/Year
    var period by remember { mutableStateOf(Period.now(Span.WEEK)) }

    // Keyed on online: going offline cancels the loop, and coming back online starts a fresh one
    // that refreshes at once and then every 20 seconds.
    LaunchedEffect(online) { while (online) { m.social.refresh(); delay(20_000) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Friends", Modifier.weight(1f), style = T.title)
            Pill("Add friend", onAdd, primary = true)
        }

        // When offline, requests, the leaderboard and sent requests are all hidden, not just
        // stale.
        if (!online) { Spacer(Modifier.height(10.dp)); Hairline(); Offline(); Hairline() }
        else {
            if (pods.incoming.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Section("Friend requests", trailing = "${pods.incoming.size}")
                Spacer(Modifier.height(8.dp)); Hairline()
                for (person in pods.incoming) {
                    // Each row builds its own handlers so they capture that person's friendId.
                    val onOpen = { onProfile(person.friendId) }
                    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Avatar(person.initial, size = 40.dp, remoteUrl = m.social.avatarUrl(person.avatar))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(person.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.body)
                            Text("wants to be friends", style = T.small)
                        }
                        val onDecline = { declineRequest(scope, m, person.friendId) }
                        Text("Decline", modifier = Modifier.tap(onDecline).padding(horizontal = 12.dp), style = T.small)
                        val onAccept = { acceptRequest(scope, m, person.friendId) }
                        Pill("Accept", onAccept, primary = true)
                    }
                    Hairline()
                }
            }

            Spacer(Modifier.height(14.dp))

            if (pods.friends.isEmpty()) {
                Hairline(); NoFriends(onAdd); Hairline()
            } else {
                ThinTabs(listOf("Today", "Week", "Month", "Year"), tab, {
                    // Switching tabs jumps back to the current period of the new span rather than
                    // keeping any earlier stepping.
                    tab = it; period = Period.now(boardSpans[it])
                })
                PeriodStepper(
                    label = period.label,
                    atPresent = !period.isCurrent(),
                    onPrev = { period = period.shift(-1) },
                    onNext = { period = period.shift(1) },
                )
                Spacer(Modifier.height(10.dp)); Hairline()

                // Your own row is always added with a null friend, so rows is never empty and
                // maxOf below cannot throw. The sort is stable, so on a tie friends keep their
                // list order ahead of you. For example, friends at 30 and 12 pages and you at 20
                // gives places 1, 2 and 3 as 30, you, 12.
                val rows = (pods.friends.map { Triple(it, it.byDay.sumIn(period), false) } +
                    Triple(null, myDays.sumIn(period), true)).sortedByDescending { it.second }
                // The top total scales every row's bar. It can be 0 when nobody read in the
                // period.
                val top = rows.maxOf { it.second }
                rows.forEachIndexed { i, (friend, total, isYou) ->
                    LeaderRow(
                        place = i + 1,
                        name = friend?.name ?: m.identity.name,
                        value = total, max = top,
                        isYou = isYou,
                        remoteUrl = m.social.avatarUrl(if (isYou) meser?.avatar else friend?.avatar),
                        onClick = friend?.let { fr -> { onProfile(fr.friendId) } },
                    )
                    Hairline()
                }
                Text("Pages read. Tap a name to open their profile.",
                    Modifier.padding(horizontal = 24.dp, vertical = 14.dp), style = T.small)
            }

            if (pods.outgoing.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Section("Sent requests")
                Spacer(Modifier.height(8.dp)); Hairline()
                for (person in pods.outgoing) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(person.initial, size = 34.dp, remoteUrl = m.social.avatarUrl(person.avatar))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(person.name, style = T.body)
                            // Sent requests show the member ID under the name, while incoming
                            // requests show a fixed caption instead.
                            Text(Identity.prettyId(person.friendId), style = T.small)
                        }
                        val onCancel = { cancelRequest(scope, m, person.friendId) }
                        Text("Cancel", modifier = Modifier.tap(onCancel), style = T.small)
                    }
                    Hairline()
                }
            }

            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun NoFriends(onAdd: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp)) {
        Text("No friends yet", style = T.title)
        Spacer(Modifier.height(6.dp))
        Text("Send a request by Name or Member ID. They appear here once they accept. You can only see your friends' stats.",
            style = T.small)
        Spacer(Modifier.height(14.dp))
        Pill("Add by ID", onAdd, primary = true)
    }
}

@Composable
private fun Offline() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 22.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Sync isn't connected", Modifier.weight(1f), style = T.body, color = Ink.inkSoft)
        Text("Reconnect", style = T.label)
    }
}
