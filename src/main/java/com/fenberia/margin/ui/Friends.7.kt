package com.fenberia.margin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Person
import com.fenberia.margin.margin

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
    var status by remember { mutableStateOf("") }   // "Looking" | message | ""
    var tick by remember { mutableIntStateOf(0) }   // bump to run the lookup again
    val focus = remember { FocusRequester() }

    // Uppercase letters and digits only, at most 8.
    val normalized = idInput.uppercase().filter { it.isLetterOrDigit() }.take(8)

    // Focus the ID field when the screen opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Restarts whenever the normalized ID or tick changes, and the previous lookup's coroutine is
    // cancelled. Bumping tick re-fetches the same ID.
    LaunchedEffect(normalized, tick) {
        // Clears the old result only before the first tick bump. After a friend action, the
        // current card stays visible while it is looked up again.
        if (tick == 0) found = null
        // Lookups run only for a full 8-character ID. Shorter input clears the status so the hint
        // text shows.
        if (normalized.length < 8) { status = ""; return@LaunchedEffect }
        status = "Looking"
        // On failure, found keeps its previous value and only the status message changes.
        runCatching { app.social.find(normalized) }
            .onSuccess { p -> found = p; status = if (p == null) "No one has this ID. Check it and try again." else "" }
            .onFailure { status = "Can't reach Margin. Check your internet." }
    }

    Column(Modifier.fillMaxSize()) {
        BackBar("Add friend", onDone)
        // Offline hides the form and results, but the lookup effect above is still declared and
        // keeps running.
        if (!online) { Offline(); return@Column }

        // Their ID
        Column(Modifier.padding(horizontal = 24.dp)) {
            Spacer(Modifier.height(8.dp))
            Text("Their Friend ID", style = T.section)
            Spacer(Modifier.height(10.dp))
            // The field shows the formatted ID but stores raw input. Each edit is re-normalized,
            // so "k7q2-mx9p!x" becomes "K7Q2MX9P" and extra characters past 8 are dropped.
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
                        // The placeholder shows only while there is no letter or digit to display.
                        if (normalized.isEmpty()) Text("K7Q2 MX9P", style = T.fig.copy(color = C.mute, fontSize = 28.sp, letterSpacing = 3.sp))
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(10.dp))
            // A blank status falls back to the hint. Otherwise it shows "Looking" or the last
            // lookup message.
            Text(status.ifBlank { "8 letters and numbers. Ask your friend for theirs." }, style = T.small)
        }

        // Result
        found?.let { p ->
            Spacer(Modifier.height(18.dp)); Hairline()
            Column(Modifier.fillMaxWidth().clickable { onProfile(p.id) }.padding(24.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(p.initial, size = 52.dp, url = app.social.avatarUrl(p.avatar))
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, style = T.body.copy(fontSize = 17.sp))
                        Text("On Margin since ${monthYear(p.createdAt)}, ${fmt(p.booksFinished)} books finished", style = T.small)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // After any friend action, tick is bumped so the lookup re-runs and the card shows
                // the new state.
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
                // With no friendId yet, prettyId is given an empty string.
                Text(
                    text = Identity.prettyId(app.identity.friendId ?: ""),
                    style = T.fig.copy(fontSize = 22.sp, letterSpacing = 2.sp),
                    modifier = Modifier.weight(1f),
                )
                Pill("Share", { shareFriendId(context, app) }, primary = true)
            }
        }
    }
}
