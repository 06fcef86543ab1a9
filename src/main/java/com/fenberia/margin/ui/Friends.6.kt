package com.fenberia.margin.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Person
import com.fenberia.margin.getMargin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch

// ── Profile ──

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(person: Person, onBack: () -> Unit, onOpen: (String) -> Unit, onChanged: () -> Unit, modifier: Modifier = Modifier) {
    val margin = LocalContext.current.getMargin()
    val scope = rememberCoroutineScope()
    val clipboard: ClipboardManager = LocalClipboardManager.current
    // Seeded once from person, with no key on remember, so a new person argument does not replace
    // it. A successful rename swaps in the returned Person here.
    var p by remember { mutableStateOf(person) }
    var period by remember { mutableStateOf(Period.Week) }
    var s by remember { mutableStateOf<WireStats?>(null) }
    var renaming by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    // Cancellation is rethrown so the effect and the launched refreshes stop cleanly. Any other
    // failure leaves s as it was.
    suspend fun load() {
        runCatching { s = margin.stats(p.userId, period.wire) }
            .onFailure { if (it is CancellationException) throw it }
    }
    // Keyed on userId and period, so changing either restarts the fetch. Clearing s first keeps
    // the previous period's stats off screen and shows "Loading…".
    LaunchedEffect(p.userId, period) {
        s = null
        load()
    }

    // While the name editor is open, back only closes it. A second back leaves the screen. The top
    // bar follows the same rule.
    BackHandler { if (renaming) renaming = false else onBack() }

    Column(modifier.fillMaxSize().background(C.bg)) {
        TopBar(title = "Profile", subtitle = "", onBack = { if (renaming) renaming = false else onBack() })
        OfflineBanner(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        // The spinner follows s == null only. A pull keeps the current stats on screen until load
        // replaces them.
        PullToRefreshBox(isRefreshing = s == null, onRefresh = { scope.launch { load() } }, modifier = Modifier.weight(1f)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Layout.pageH, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // ── Identity header ──
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = C.card)) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            AvatarImage(p.userId, p.avatarUrl, p.name, size = 56.dp)
                            Column(Modifier.weight(1f)) {
                                if (renaming) {
                                    // Created when the editor enters composition, so each rename
                                    // starts from the current name.
                                    val name = rememberTextFieldState(p.name)
                                    val save: () -> Unit = save@{
                                        val t = name.text.toString().trim()
                                        // A blank or unchanged name does nothing and the editor
                                        // stays open.
                                        if (t.isEmpty() || t == p.name) return@save
                                        scope.launch {
                                            runCatching {
                                                val updated = margin.renameFriend(p.userId, t)
                                                // The status from the rename result is overwritten
                                                // with "friends", so FriendAction shows the friends
                                                // text.
                                                p = updated.copy(status = "friends")
                                                // The editor closes only on success. On failure it
                                                // stays open with the typed text.
                                                renaming = false
                                                onChanged()
                                            }.onFailure { if (it is CancellationException) throw it }
                                        }
                                    }
                                    LaunchedEffect(Unit) { runCatching { awaitFrame(); awaitFrame() }.onFailure { if (it !is CancellationException) throw it } }
                                    TextField(name, modifier = Modifier.fillMaxWidth(), lineLimits = TextFieldLineLimits.SingleLine,
                                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                        onKeyboardAction = { save() },
                                        colors = TextFieldDefaults.colors(
                                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                                            focusedTextColor = C.ink, unfocusedTextColor = C.ink, cursorColor = C.ink,
                                            focusedPlaceholderColor = C.ink3, unfocusedPlaceholderColor = C.ink3,
                                            disabledTextColor = C.ink, disabledContainerColor = Color.Transparent, disabledIndicatorColor = Color.Transparent,
                                            disabledPlaceholderColor = C.ink3, errorContainerColor = Color.Transparent,
                                            errorIndicatorColor = Color.Transparent, errorTextColor = C.ink, errorCursorColor = C.ink
                                        ),
                                        contentPadding = PaddingValues(0.dp),
                                        textStyle = T.display)
                                } else {
                                    Text(p.name, style = T.display)
                                    SmallButton("Rename") { renaming = true }
                                }
                                Text("you " + relativeName(p.createdAt), style = T.sub)
                            }
                        }
                        // Tapping the ID copies the friend ID.
                        Text(
                            if (!p.friendId.isNullOrEmpty()) "#" + p.friendId.uppercase()
                            else p.userId.uppercase(),
                            modifier = Modifier.clickable {
                                // Copies the raw friendId, without the "#" and without
                                // upper-casing. For example, "ab12" is shown as "#AB12" but copied
                                // as "ab12".
                                clipboard.setText(AnnotatedString(p.friendId))
                                copied = true
                            },
                            style = T.label)
                    }
                }

                // ── Action ──
                FriendAction(p, onChanged)

                // ── Stats ──
                PeriodPicker(period, { period = it })
                when (val st = s) {
                    null -> Text("Loading…", style = T.sub)
                    else -> {
                        // Positive means you owe more than you are owed. For example, owe 30 and
                        // owed 50 gives net -20.
                        val net = st.youOwe - st.youAreOwed
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = C.card)) {
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                // The empty message needs a zero total and no amount on either
                                // side. A balance with a zero total still shows the balance line.
                                if (st.total == 0 && !(st.youOwe > 0 || st.youAreOwed > 0)) {
                                    Text("No activity with " + p.name + " " + period.nounInPhrase + ".", style = T.body)
                                } else {
                                    // A null line from balanceLine shows as blank. Only a nonzero
                                    // net gets the money style.
                                    Text((balanceLine(net, p.name) ?: ""), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = if (net != 0) T.money else T.body)
                                    // The total line is left out when the total is zero.
                                    if (st.total > 0) Text(moneyFormat(st.total, p.currency, 0).toString() + " across " + st.entryCount + " entries " + period.nounInPhrase, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = T.sub)
                                }
                            }
                        }
                        // Tiles appear only when the period has entries.
                        if (st.entryCount > 0) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                StatTile("Entries", st.entryCount.toString(), Modifier.weight(1f))
                                StatTile("You owe", moneyFormat(st.youOwe, p.currency, 1).toString(), Modifier.weight(1f))
                                StatTile("Owed to you", moneyFormat(st.youAreOwed, p.currency, 1).toString(), Modifier.weight(1f))
                            }
                        }
                    }
                }

                // ── Danger ──
                // The first tap arms the button, the second one runs it.
                var confirming by remember { mutableStateOf(false) }
                // The armed state is remembered and is not reset until the screen leaves
                // composition.
                Pill(if (confirming) "Tap again to remove" else "Remove friend", {
                    if (confirming) scope.launch {
                        // onBack runs only after unfriend returns.
                        margin.unfriend(p.userId)
                        onBack()
                    } else confirming = true
                }, Modifier.fillMaxWidth(), destructive = true)
            }
        }
    }
}

@Composable
private fun FriendAction(p: Person, onChanged: () -> Unit) {
    val margin = LocalContext.current.getMargin()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // Runs the request in the background; failures are ignored and the caller is told to refresh either way.
    fun run(block: suspend () -> Unit) {
        // Set before the launch, so the disabled label shows on the same frame as the tap.
        busy = true
        scope.launch {
            runCatching { block() }
            // Cleared after success or failure alike.
            busy = false
            onChanged()
        }
    }
    // "received", "sent", "you" and "friends" are the known states. Any other value, including an
    // unknown one, offers a new request.
    when (p.status) {
        "received" -> Pill(if (busy) "Accepting" else "Accept " + p.name, { run { margin.respondFriend(p.userId, true) } }, Modifier.fillMaxWidth(), enabled = !busy)
        "sent" -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Request sent", modifier = Modifier.weight(1f), style = T.body)
            // Cancelling an outgoing request uses the same unfriend call as removing a friend.
            Pill("Cancel", { run { margin.unfriend(p.userId) } }, small = true, destructive = true)
        }
        "you" -> Text("That's your own ID.", style = T.sub)
        "friends" -> Text("You're friends.", style = T.sub)
        else -> Pill(if (busy) "Sending" else "Send friend request", { run { margin.requestFriend(p.userId) } }, Modifier.fillMaxWidth(), enabled = !busy)
    }
}
