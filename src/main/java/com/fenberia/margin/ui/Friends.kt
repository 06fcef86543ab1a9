/*
 * Builds the friends part of the Compose UI: a leaderboard of page totals, a friend profile with a
 * head-to-head comparison, and a screen that finds people by Friend ID. It also holds shared
 * pieces such as avatars, chips and a share action. Each screen gets the app object through
 * LocalContext and collects its sessions, friends list, online flag and own profile as
 * lifecycle-aware state, so it recomposes whenever those flows emit. Your page totals come from
 * pagesByDay over local sessions, while a friend's come from their byDay map, and both are summed
 * over a Period chosen with tabs and a stepper. Friend actions run in coroutines from
 * rememberCoroutineScope, and a screen starts a fresh lookup by bumping a counter that keys a
 * LaunchedEffect. While the online flag is false, each screen shows the offline notice in place of
 * its friend content.
 */
package com.fenberia.margin.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.fenberia.margin.MarginApp
import com.fenberia.margin.data.FriendsList
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Person
import com.fenberia.margin.data.Session
import com.fenberia.margin.data.Span
import com.fenberia.margin.data.currentIndex
import com.fenberia.margin.data.pagesByDay
import com.fenberia.margin.data.series
import com.fenberia.margin.data.seriesLabels
import com.fenberia.margin.data.sumIn
import com.fenberia.margin.margin
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each constant carries the text shown for that ordering.
 */
enum class BoardSort(val label: String) { RECENT("Recently read"), QUOTES("Most quotes") }


/**
 * Converts with the device's default zone, so the same instant can fall on different dates in
 * different zones. For example, epoch 0 is 1 January 1970 in UTC but 31 December 1969 in any zone
 * west of UTC.
 */
fun dateOf(epochSeconds: Long): LocalDate =
    Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * Joins the text Period.month gives for the local date with the four-digit year, and is used for
 * the "On Margin since" captions.
 */
fun monthYear(epochSeconds: Long): String = dateOf(epochSeconds).let { "${Period.month(it)} ${it.year}" }

/**
 * Same as monthYear but with the day of month inserted before the comma, and is used for the
 * "Friends since" line.
 */
fun fullDate(epochSeconds: Long): String = dateOf(epochSeconds).let { "${Period.month(it)} ${it.dayOfMonth}, ${it.year}" }

/**
 * Shown by all three screens in place of friend content while the online flag is false, and tells
 * the user that local reading keeps saving.
 */
@Composable
private fun Offline() {
    Column(Modifier.fillMaxWidth().padding(24.dp)) {
        Text("You're offline", style = T.body)
        Text(
            "Friends need internet. Your own reading still saves, and goes up when you're back.",
            style = T.small,
        )
    }
}

/**
 * Fallback avatar backgrounds, and paletteFor picks one per name.
 */
private val palette = listOf(Color(0xFF4A90E2), Color(0xFF7BAA7A), Color(0xFFC4956A), Color(0xFFA78BD4), Color(0xFFD49A6A))

/**
 * Masking with Int.MAX_VALUE clears the sign bit, so the index is never negative even for negative
 * hash codes, where abs would fail on Int.MIN_VALUE. For example, a hash of -7 becomes 2147483641,
 * and 2147483641 % 5 = 1. The same name always maps to the same colour.
 */
private fun paletteFor(text: String): Color = palette[(text.hashCode() and Int.MAX_VALUE) % palette.size]

@Composable
fun Avatar(name: String, me: Boolean, size: Dp, avatarUrl: String?, modifier: Modifier = Modifier) {
    // Your own picture carries a ring.
    val ring = if (me) Modifier.border(1.5.dp, C.ink, CircleShape) else Modifier
    // With a URL the image loads asynchronously over a faint backdrop. Without one, a coloured
    // disc shows the given text in uppercase, with a font size of 0.42 times the diameter, so a
    // 40.dp avatar uses 16.8.sp.
    if (avatarUrl != null) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = name,
            modifier = modifier.size(size).clip(CircleShape).background(C.box2.copy(alpha = 0.6f)).then(ring),
        )
    } else {
        Box(
            modifier
                .size(size)
                .clip(CircleShape)
                .background(paletteFor(name))
                .then(ring),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name.uppercase(),
                style = T.logo.copy(fontSize = (size.value * 0.42f).sp),
                color = Color.White,
            )
        }
    }
}

/**
 * Picks the image source in priority order: a non-empty URL first, then a stored path, but only if
 * that file exists on disk. It returns null when neither is usable, so the caller can draw a
 * placeholder.
 */
private fun sourceImageModel(coverUrl: String?, storedPath: String?): Any? {
    if (!coverUrl.isNullOrEmpty()) return coverUrl
    if (!storedPath.isNullOrEmpty()) {
        val file = File(storedPath)
        if (file.exists()) return file
    }
    return null
}

/**
 * The order matches the tab labels Today, Week, Month and Year, so tab index i selects
 * boardSpans[i].
 */
private val boardSpans = listOf(Span.DAY, Span.WEEK, Span.MONTH, Span.YEAR)

@Composable
fun FriendsScreen(onProfile: (String) -> Unit, onAdd: () -> Unit) {
    // m is the app object, and its repo, social and identity members feed everything on this
    // screen.
    val m = LocalContext.current.margin
    val scope = rememberCoroutineScope()
    val sessions by m.repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    val friendsList by m.social.friends.collectAsStateWithLifecycle()
    val online by m.social.online.collectAsStateWithLifecycle()
    val me by m.social.me.collectAsStateWithLifecycle()
    // Recomputed on every recomposition from the collected sessions, so the "you" row always
    // reflects the latest local reading.
    val myDays = pagesByDay(sessions)

    // Starts at 1, which is WEEK in boardSpans, and so agrees with the initial period on the next
    // line.
    var tab by rememberSaveable { mutableIntStateOf(1) }       // Today/Week/Month/Year
    var period by remember { mutableStateOf(Period.now(Span.WEEK)) }

    // Polls every 20 seconds while online. Because online is the effect key, going offline cancels
    // the loop, and coming back online starts a new loop that refreshes at once.
    LaunchedEffect(online) { while (online) { m.social.refresh(); delay(20_000) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Friends", Modifier.weight(1f), style = T.title)
            Pill("Add friend", onAdd, small = true)
        }

        if (!online) { Spacer(Modifier.height(10.dp)); Hairline(); Offline(); Hairline() }
        else {
            // Incoming requests appear above the leaderboard, and only when there are any. The
            // count is shown as the section's side label.
            if (friendsList.incoming.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Section("Friend requests", see = "${friendsList.incoming.size}")
                Spacer(Modifier.height(8.dp)); Hairline()
                for (person in friendsList.incoming) {
                    val onOpen = { onProfile(person.friendId) }
                    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Avatar(person.initial, false, 40.dp, m.social.avatarUrl(person.avatar))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(person.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.body)
                            Text("wants to be friends", style = T.small)
                        }
                        // The trailing Unit makes the lambda return Unit instead of the launched
                        // Job, so it fits a () -> Unit click handler.
                        val onDecline = { scope.launch { dropFriendQuietly(m, person) }; Unit }
                        Text("Decline", modifier = Modifier.tap(onDecline).padding(horizontal = 12.dp), style = T.small)
                        val onAccept = { scope.launch { acceptFriendQuietly(m, person) }; Unit }
                        Pill("Accept", onAccept, small = true)
                    }
                    Hairline()
                }
            }

            Spacer(Modifier.height(14.dp))

            if (friendsList.friends.isEmpty()) {
                Hairline(); NoFriends(onAdd); Hairline()
            } else {
                // Switching tabs resets the period to the current one for the new span, so
                // stepping back in one span does not carry over to another.
                ThinTabs(listOf("Today", "Week", "Month", "Year"), tab, {
                    tab = it; period = Period.now(boardSpans[it])
                })
                // canForward is false on the current period, which stops the stepper from moving
                // into the future.
                PeriodStepper(
                    label = period.label,
                    canForward = !period.isCurrent,
                    onBack = { period = period.shift(-1) },
                    onForward = { period = period.shift(1) },
                )
                Spacer(Modifier.height(10.dp)); Hairline()

                // Every friend gets a row, and you are appended as a row with a null friend and
                // the isYou flag set. Because this row always exists, the list is never empty, and
                // maxOf below cannot throw. sortedByDescending is stable, so ties keep list order
                // with you after tied friends. For example, with A=30, B=50 and you at 30, the
                // ranks are B 1, A 2, you 3.
                val rows = (friendsList.friends.map { Triple(it, it.byDay.sumIn(period), false) } +
                    Triple(null, myDays.sumIn(period), true)).sortedByDescending { it.second }
                val top = rows.maxOf { it.second }
                // The top total is passed as max to every row, so each bar is scaled against the
                // leader. Your row has no onClick, because only friend rows open a profile.
                rows.forEachIndexed { i, (friend, total, isYou) ->
                    LeaderRow(
                        rank = i + 1,
                        name = friend?.name ?: m.identity.name,
                        value = total, max = top,
                        me = isYou,
                        avatarUrl = m.social.avatarUrl(if (isYou) me?.avatar else friend?.avatar),
                        onClick = friend?.let { fr -> { onProfile(fr.friendId) } },
                    )
                    Hairline()
                }
                Text("Pages read. Tap a name to open their profile.",
                    Modifier.padding(horizontal = 24.dp, vertical = 14.dp), style = T.small)
            }

            // Outgoing requests can be cancelled here. Cancel uses the same drop call that Decline
            // uses for incoming requests.
            if (friendsList.outgoing.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Section("Sent requests")
                Spacer(Modifier.height(8.dp)); Hairline()
                for (person in friendsList.outgoing) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(person.initial, false, 34.dp, m.social.avatarUrl(person.avatar))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(person.name, style = T.body)
                            // Sent requests show the Friend ID under the name, while incoming
                            // requests show a fixed caption instead.
                            Text(Identity.prettyId(person.friendId), style = T.small)
                        }
                        val onCancel = { scope.launch { dropFriendQuietly(m, person) }; Unit }
                        Text("Cancel", modifier = Modifier.tap(onCancel), style = T.small)
                    }
                    Hairline()
                }
            }

            Spacer(Modifier.height(30.dp))
        }
    }
}

// Empty state shown when the user has no friends yet: shows their own Friend ID
// with actions to share it or add someone else's.
@Composable
private fun NoFriends(onAddTheirs: () -> Unit) {
    // friendId is nullable on identity, so an empty string stands in for the ID when formatting
    // and sharing.
    val ctx = LocalContext.current
    val myId = ctx.margin.identity.friendId ?: ""
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("No friends yet", style = T.body)
        Text("Send your Friend ID to people you read with, or add theirs.", style = T.small)
        Spacer(Modifier.height(18.dp))
        Text(Identity.prettyId(myId), style = T.fig.copy(fontSize = 30.sp, letterSpacing = 3.sp))
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Pill("Share my ID", { shareId(ctx, myId) }, ghost = true)
            Pill("Add theirs", onAddTheirs)
        }
    }
}

/**
 * Wraps a plain-text ACTION_SEND in a system chooser with no title, so the user picks the app to
 * share the formatted ID with.
 */
fun shareId(ctx: Context, fid: String) {
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                Intent.EXTRA_TEXT,
                "Add me on Margin. My Friend ID is ${Identity.prettyId(fid)}",
            ),
            null,
        ),
    )
}

// Failures (e.g. no app able to open the link) are ignored.
fun openLink(ctx: Context, url: String) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

// ───────────────────────── Social links: Telegram / Instagram ─────────────────────
@Composable
fun Socials(p: Person) {
    // Returns before the Row when both handles are missing, so no empty row takes up space in the
    // profile.
    val ctx = LocalContext.current
    if (p.telegram == null && p.instagram == null) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The handle is appended as is to the site's base URL, and openLink absorbs a failure to
        // open it.
        p.telegram?.let { h -> Chip("Telegram  @$h") { openLink(ctx, "https://t.me/$h") } }
        p.instagram?.let { h -> Chip("Instagram  @$h") { openLink(ctx, "https://instagram.com/$h") } }
    }
}

@Composable
fun Chip(text: String, onClick: () -> Unit) {
    // The corner radius is half of the 34.dp height, which gives the chip fully rounded ends.
    val shape = RoundedCornerShape(17.dp)
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(shape)
            .border(1.dp, C.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = T.small.copy(color = C.ink, fontSize = 13.sp))
    }
}

private val profileSpans = listOf(Span.WEEK, Span.MONTH, Span.YEAR)

@Composable
fun ProfileScreen(friendId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val margin = ctx.margin
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val sessions by margin.repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    val friendsList by margin.social.friends.collectAsStateWithLifecycle()
    val online by margin.social.online.collectAsStateWithLifecycle()
    val me by margin.social.me.collectAsStateWithLifecycle()
    // loaded holds the fresh server lookup, retry is bumped to run that lookup again, and copied
    // switches the chip text after copying.
    val loaded = remember { mutableStateOf<Person?>(null) }
    val copied = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // Re-runs when the ID changes, when retry is bumped after a friend action, or when the online
    // flag flips. While offline it skips the network. A failed find leaves loaded null, and the
    // screen then falls back to the cached friends list.
    LaunchedEffect(friendId, retry.intValue, online) {
        if (!online) return@LaunchedEffect
        loaded.value = runCatching { margin.social.find(friendId) }.getOrNull()
    }

    // A fresh lookup wins over the cached entry. If both are missing, the screen stays on
    // "Loading" until a later run of the effect finds the person.
    val person = loaded.value ?: friendsList.friends.firstOrNull { it.friendId == friendId }

    val byDay = pagesByDay(sessions)
    // Index 1 selects MONTH in profileSpans, which matches the initial period on the next line.
    val span = remember { mutableIntStateOf(1) }
    val period = remember { mutableStateOf(Period.now(Span.MONTH)) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BackBar(onBack = onBack)

        if (!online) {
            Offline()
            return@Column
        }

        if (person == null) {
            Text("Loading", style = T.sub, modifier = Modifier.padding(24.dp))
            return@Column
        }

        // The two are treated as friends if either the fetched status says so or the ID is in the
        // cached friends list, so a stale status alone does not hide their reading.
        val friends = person.status == "friends" || friendsList.friends.any { it.friendId == friendId }

        Column(Modifier.padding(horizontal = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(person.initial, false, 72.dp, margin.social.avatarUrl(person.avatar))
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
                    // Copies the raw ID, not the prettyId form shown on screen.
                    clipboard.setText(AnnotatedString(person.friendId))
                    copied.value = true
                }
            }
            Spacer(Modifier.height(14.dp))
            Socials(person)
            Spacer(Modifier.height(18.dp))
            FigurePair(
                left = { Figure(fmt(person.booksFinished), "books finished", it) },
                right = { Figure(fmt(person.pagesTotal), "pages read", it) },
            )
        }

        // Non-friends see only the header, figures and a single action. Bumping retry after that
        // action reloads the person, so the new status shows up.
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
                // The guard on pages avoids dividing by zero. For example, page 120 of 300 fills
                // 0.4 of the row and shows 40%. The percent uses integer division, so page 1 of 3
                // shows 33%.
                FillRow(
                    listOf((if (reading.pages > 0) reading.page.toFloat() / reading.pages else 0f) to C.fillRead),
                    height = 84.dp, edge = C.fillEdge,
                ) { ink, sub ->
                    Cover(reading.cover, reading.title, Modifier.width(38.dp).height(57.dp))
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(reading.title, style = T.body.copy(color = ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("Page ${reading.page} of ${reading.pages}", style = T.small.copy(color = sub))
                    }
                    val pct = if (reading.pages > 0) reading.page * 100 / reading.pages else 0
                    Text("$pct%", style = T.figSm.copy(color = ink, fontSize = 20.sp))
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
            // Both rows are scaled against the larger total. On a tie the friend gets rank 1
            // (theirs >= mine) and you get rank 2 (mine > theirs is false), so the two ranks are
            // never equal.
            val top = max(theirs, mine)
            val theirPlace = if (theirs >= mine) 1 else 2
            LeaderRow(rank = theirPlace, name = person.name, value = theirs, max = top, me = false,
                avatarUrl = margin.social.avatarUrl(person.avatar))
            Hairline()
            val myPlace = if (mine > theirs) 1 else 2
            LeaderRow(rank = myPlace, name = margin.identity.name, value = mine, max = top, me = true,
                avatarUrl = margin.social.avatarUrl(me?.avatar))
            Hairline()

            // Chooses the caption from the sign of theirs minus mine. For example, theirs=120 and
            // mine=80 gives diff 40 and "<name> is 40 pages ahead".
            val diff = theirs - mine
            val gap = when {
                theirs == 0 && mine == 0 -> "Neither of you logged pages here."
                diff > 0 -> "${person.name} is ${fmt(diff)} pages ahead."
                diff < 0 -> "You're ${fmt(-diff)} pages ahead."
                else -> "Level."
            }
            Text(gap, style = T.small, modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp))

            Spacer(Modifier.height(8.dp))
            // A YEAR period is charted by month and other periods by day. MONTH gets a 2.dp gap
            // between columns, while WEEK and YEAR get 4.dp.
            Section(if (period.value.span == Span.YEAR) "Pages each month" else "Pages each day", see = person.name)
            Spacer(Modifier.height(14.dp))
            Columns(
                person.byDay.series(period.value),
                highlight = currentIndex(period.value),
                labels = seriesLabels(period.value),
                gap = if (period.value.span == Span.MONTH) 2.dp else 4.dp,
                color = C.column,
            )

            person.since?.let {
                Text("Friends since ${fullDate(it)}", style = T.small, modifier = Modifier.padding(24.dp))
            }

            // Removal takes two taps. The first tap only arms the control and changes its text,
            // and the second launches the drop and navigates back. Once armed, it stays armed for
            // as long as this branch stays composed.
            val armed = remember { mutableStateOf(false) }
            Text(
                if (armed.value) "Tap again to remove ${person.name}" else "Remove friend",
                style = T.small,
                modifier = Modifier.padding(horizontal = 24.dp).tap {
                    if (!armed.value) { armed.value = true; return@tap }
                    scope.launch { dropFriendAndGoBack(margin, person, onBack) }
                },
            )
            Spacer(Modifier.height(40.dp))
        }
    }
}

@Composable
private fun FriendAction(person: Person, onChange: () -> Unit) {
    val scope = rememberCoroutineScope()
    // busy is set before launching and cleared after the call finishes, so repeated taps during a
    // request start nothing new.
    val busy = remember { mutableStateOf(false) }
    val margin = LocalContext.current.margin

    // Maps the status text to the action label. Any status other than the three listed is treated
    // as not connected.
    fun label() = when (person.status) {
        "friends" -> "Friends"
        "incoming" -> "Accept request"
        "outgoing" -> "Cancel request"
        else -> "Add friend"
    }

    fun go() {
        if (busy.value) return
        busy.value = true
        scope.launch {
            // Errors from each call are swallowed by runCatching, and onChange runs either way so
            // the caller reloads and shows the real status. "friends" does nothing but still
            // triggers that reload.
            when (person.status) {
                "friends" -> {}
                "incoming" -> runCatching { acceptFriend(margin, person) }
                "outgoing" -> runCatching { dropFriend(margin, person) }
                else -> runCatching { requestFriend(margin, person) }
            }
            busy.value = false
            onChange()
        }
    }

    Text(label(), style = T.body, modifier = Modifier.fillMaxWidth().tap { go() })
}

// ---------------------------------------------------------------------------
// Add a friend: search by ID, share yours.
// ---------------------------------------------------------------------------

@Composable
fun AddFriendScreen(onDone: () -> Unit, onProfile: (String) -> Unit) {
    val context = LocalContext.current
    val app = context.margin
    val online by app.social.online.collectAsStateWithLifecycle()

    var idInput by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<Person?>(null) }
    // An empty status lets the field's hint show through, because the caption below uses ifBlank.
    var status by remember { mutableStateOf("") }   // "Looking" | message | ""
    var tick by remember { mutableIntStateOf(0) }   // bump to run the lookup again
    val focus = remember { FocusRequester() }

    // Uppercase letters and digits only, at most 8.
    val normalized = idInput.uppercase().filter { it.isLetterOrDigit() }.take(8)

    // Focus the ID field when the screen opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // A new keystroke or a tick bump cancels the lookup in flight and starts another. Only the
    // initial tick of 0 clears the previous result, so a re-check after a friend action keeps the
    // card visible while it loads. Fewer than 8 characters means no lookup at all.
    LaunchedEffect(normalized, tick) {
        if (tick == 0) found = null
        if (normalized.length < 8) { status = ""; return@LaunchedEffect }
        status = "Looking"
        // CancellationException is rethrown so a lookup cancelled by further typing ends quietly
        // instead of showing the network error. A null result means no match and gets its own
        // message.
        runCatching { app.social.find(normalized) }
            .onSuccess { p -> found = p; status = if (p == null) "No one has this ID. Check it and try again." else "" }
            .onFailure { if (it is CancellationException) throw it; status = "Can't reach Margin. Check your internet." }
    }

    Column(Modifier.fillMaxSize()) {
        BackBar("Add friend", onDone)
        if (!online) { Offline(); return@Column }

        // Their ID
        Column(Modifier.padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(8.dp))
            Text("Their Friend ID", style = T.section)
            Spacer(Modifier.height(10.dp))
            // The field displays the prettyId form but stores whatever the user edits. Because
            // normalized filters out every character that is not a letter or digit, any formatting
            // the display adds is removed on the next pass.
            BasicTextField(
                value = Identity.prettyId(normalized),
                onValueChange = { idInput = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                        .clip(RoundedCornerShape(16.dp)).background(C.box).border(1.dp, C.line, RoundedCornerShape(16.dp))
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                textStyle = T.fig.copy(fontSize = 28.sp, letterSpacing = 3.sp),
                cursorBrush = SolidColor(C.ink),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
                decorationBox = { inner ->
                    Box {
                        // Sample text in the placeholder's muted style is drawn under the input
                        // only while nothing has been typed.
                        if (normalized.isEmpty()) Text("K7Q2 MX9P", style = T.fig.copy(color = C.mute, fontSize = 28.sp, letterSpacing = 3.sp))
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(10.dp))
            Text(status.ifBlank { "8 letters and numbers. Ask your friend for theirs." }, style = T.small)
        }

        // Result
        found?.let { p ->
            Spacer(Modifier.height(18.dp)); Hairline()
            // Tapping the card opens the profile. The action below bumps tick, so the lookup runs
            // again and the card shows the updated status.
            Column(Modifier.fillMaxWidth().clickable { addFriendScreenPick(onProfile, p) }.padding(24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(p.initial, false, 52.dp, app.social.avatarUrl(p.avatar))
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, style = T.body.copy(fontSize = 17.sp))
                        Text("On Margin since ${monthYear(p.createdAt)}, ${fmt(p.booksFinished)} books finished", style = T.small)
                    }
                }
                Spacer(Modifier.height(16.dp))
                FriendAction(p) { tick++ }
            }
            Hairline()
        }

        // Your own ID, with a share button.
        Spacer(Modifier.height(30.dp))
        Column(Modifier.padding(horizontal = 24.dp)) {
            Text("Your Friend ID", style = T.section)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = Identity.prettyId(app.identity.friendId ?: ""),
                    style = T.fig.copy(fontSize = 22.sp, letterSpacing = 2.sp),
                    modifier = Modifier.weight(1f),
                )
                // Shares the same ID shown beside it, with the same empty fallback when identity
                // has none.
                Pill("Share", { addFriendScreenShare(context, app) }, small = true)
            }
        }
    }
}

/**
 * Reads the current value from the given state holder. The overload with a next parameter below
 * writes it instead.
 */
private fun addFriendScreenQuery(value: MutableState<String>) = value.value

private fun addFriendScreenPerson(value: MutableState<Person?>) = value.value

private fun addFriendScreenMessage(value: MutableState<String?>) = value.value

private fun addFriendScreenBusy(value: State<Boolean>) = value.value

private fun addFriendScreenStep(value: MutableIntState) = value.intValue

private fun addFriendScreenQuery(value: MutableState<String>, next: String) {
    value.value = next
}

private fun addFriendScreenPerson(value: MutableState<Person?>, next: Person?) {
    value.value = next
}

private fun addFriendScreenMessage(value: MutableState<String?>, next: String?) {
    value.value = next
}

private fun addFriendScreenStep(value: MutableIntState, next: Int) {
    value.intValue = next
}

/**
 * Forwards the picked person's friendId to the navigation callback.
 */
private fun addFriendScreenPick(onProfile: (String) -> Unit, p: Person) {
    onProfile(p.friendId)
}

/**
 * Shares your own Friend ID through the system chooser, falling back to an empty string when
 * identity has none.
 */
private fun addFriendScreenShare(ctx: Context, app: MarginApp) {
    shareId(ctx, app.identity.friendId ?: "")
}

@Composable
private fun Unused() {
    Icon(Ic.plus, null, Modifier.size(1.dp))
}

/**
 * Reads the current list from the collected sessions state.
 */
private fun friendsScreenSessions(value: State<List<Session>>) = value.value

private fun friendsScreenFriends(value: State<FriendsList>) = value.value

private fun friendsScreenLoading(value: State<Boolean>) = value.value

private fun friendsScreenMe(value: State<Person?>) = value.value

/**
 * Writes a new tab index into the given int state.
 */
private fun friendsScreenTab(value: MutableIntState, next: Int) {
    value.intValue = next
}

/**
 * Replaces the selected period in the given state.
 */
private fun friendsScreenPeriod(value: MutableState<Period>, next: Period) {
    value.value = next
}

/**
 * Reads the current list from the collected sessions state for the profile.
 */
private fun profileScreenSessions(value: State<List<Session>>) = value.value

private fun profileScreenFriends(value: State<FriendsList>) = value.value

private fun profileScreenLoading(value: State<Boolean>) = value.value

private fun profileScreenMe(value: State<Person?>) = value.value

/**
 * Stores the looked-up person, or null, in the given state.
 */
private fun profileScreenPerson(value: MutableState<Person?>, next: Person?) {
    value.value = next
}

private fun profileScreenTab(value: MutableIntState, next: Int) {
    value.intValue = next
}

private fun profileScreenIndex(value: MutableIntState, next: Int) {
    value.intValue = next
}

/**
 * Replaces the selected comparison period in the given state.
 */
private fun profileScreenPeriod(value: MutableState<Period>, next: Period) {
    value.value = next
}
