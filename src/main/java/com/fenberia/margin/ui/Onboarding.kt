/*
 * Runs first-run account setup as a four-step Compose flow. A saveable step value chooses which
 * screen AnimatedContent shows, and each screen changes step only through callbacks that rewrite
 * that value. Creating an account goes welcome, name, key; restoring goes welcome, restore. The
 * name and restore screens launch suspend submit functions in a screen-scoped coroutine and pass
 * them their input along with their busy and error state holders, so those functions can report
 * failures and clear the busy flag. The key screen reads the stored key from the app's identity,
 * shows it in a grid for copying or sharing, and calls markSaved once the user confirms.
 */
package com.fenberia.margin.ui

import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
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
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberia.margin.data.Identity
import com.fenberia.margin.margin
import kotlinx.coroutines.launch

// ===========================================================================
//  Onboarding. Four screens.
// ===========================================================================

@Composable
fun Onboarding() {
    val ctx = LocalContext.current
    val app = ctx.margin
    // If a key already exists but wasn't marked ready, resume at the key screen.
    val s = rememberSaveable {
        // The first step is worked out once per saved instance, and only the callbacks below
        // change it after that. For example, a stored key with ready false starts at KEY, so
        // someone who quit after creating a key but before confirming sees it again. With no key,
        // or with a key already marked ready, the flow starts at WELCOME.
        mutableStateOf(
            when {
                app.identity.key == null -> Step.WELCOME
                app.identity.ready -> Step.WELCOME
                else -> Step.KEY
            }
        )
    }
    // The new step fades in over 260 ms while the old one fades out over 160 ms. Both screens stay
    // composed during the cross-fade, so the outgoing step's remembered state and coroutine scope
    // last until its exit finishes.
    AnimatedContent(
        targetState = s.value,
        transitionSpec = { fadeIn(tween(260)) togetherWith fadeOut(tween(160)) },
        label = "onboard"
    ) { step ->
        when (step) {
            Step.WELCOME -> Welcome(
                onCreate = { s.value = Step.NAME },
                onHaveKey = { s.value = Step.RESTORE }
            )
            Step.NAME -> NameStep(
                onBack = { s.value = Step.WELCOME },
                onKey = { s.value = Step.KEY }
            )
            // KEY gets no callback, so nothing in this flow moves the step value away from it; the
            // screen's own way forward is markSaved in KeyStep.
            Step.KEY -> KeyStep()
            Step.RESTORE -> RestoreStep(onBack = { s.value = Step.WELCOME })
        }
    }
}

/**
 * Landing screen with the two entry points. It keeps no state of its own and only forwards taps to
 * the parent's callbacks.
 */
@Composable
private fun Welcome(onCreate: () -> Unit, onHaveKey: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The two weighted spacers split the leftover height 1 to 1.2, which puts the title block
        // a little above centre. With 440 dp free, 200 dp go above it and 240 dp below.
        Spacer(Modifier.weight(1f))

        Text("Margin", style = T.logo.copy(fontSize = 44.sp))
        Spacer(Modifier.height(14.dp))
        Text(
            "Track the pages you read.\nSee how your friends are reading.",
            style = T.sub.copy(fontSize = 16.sp, lineHeight = 24.sp)
        )

        Spacer(Modifier.weight(1.2f))

        Pill(
            "Create my account",
            onCreate,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // This button has the same full width as the create button but passes ghost = true, so the
        // restore path is styled apart from the primary action.
        Pill(
            "I have a key",
            onHaveKey,
            modifier = Modifier.fillMaxWidth(),
            ghost = true
        )

        Spacer(Modifier.height(18.dp))
        Text(
            "No email, no password. Your account is a key only you keep.",
            style = T.small,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
    }
}

// --- 2. Name
@Composable
private fun NameStep(onBack: () -> Unit, onKey: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.margin
    val scope = rememberCoroutineScope()
    // rememberSaveable so the name survives configuration changes.
    val name = rememberSaveable { mutableStateOf("") }
    // The busy and error flags use plain remember rather than rememberSaveable, so a configuration
    // change clears them. The MutableState objects themselves are kept so the submit function can
    // write back into them.
    val busyState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    var err by errState
    val focus = remember { FocusRequester() }
    // Runs once each time the screen enters composition and puts focus in the name field, so
    // typing can start without a tap.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Busy is set before the launch so the Continue button disables on the same frame, which stops
    // a second submit while nameStepSubmit runs. The name holder is passed instead of its string,
    // so the function reads the current value itself. The scope is cancelled if NameStep leaves
    // composition.
    fun go() {
        busy = true
        err = null
        scope.launch { nameStepSubmit(app, name, onKey, errState, busyState) }
    }

    // imePadding lifts the whole column, including the Continue button at the bottom, above the
    // on-screen keyboard.
    Column(Modifier
        .fillMaxSize()
        .imePadding()
    ) {
        BackBar(onBack = onBack)
        Column(Modifier
            .padding(horizontal = 28.dp)
            .weight(1f)
        ) {
            Spacer(Modifier.height(20.dp))
            Text(
                "What should friends call you?",
                style = T.title.copy(fontSize = 26.sp, lineHeight = 33.sp)
            )
            Spacer(Modifier.height(28.dp))

            // Input is cut to its first 40 characters on every change, so a 45-character paste
            // keeps 40. Any edit also clears an earlier error, which brings the hint back.
            BasicTextField(
                value = name.value,
                onValueChange = { name.value = it.take(40); err = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                textStyle = T.fig.copy(fontSize = 30.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words
                ),
                cursorBrush = SolidColor(C.ink),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        if (name.value.isEmpty()) {
                            Text(
                                "Your name",
                                style = T.fig.copy(color = C.mute, fontSize = 30.sp)
                            )
                        }
                        inner()
                    }
                }
            )
            Spacer(Modifier.height(12.dp))
            Hairline()
            Spacer(Modifier.height(12.dp))
            // When an error is set it replaces the hint in the same slot and switches to the ink
            // colour.
            Text(
                err ?: "You can change it later.",
                style = T.small.copy(color = if (err != null) C.ink else C.sub)
            )
        }
        // The button is enabled only when the name has at least one non-whitespace character and
        // no submit is running. A name made only of spaces keeps it disabled.
        Pill(
            if (busy) "Making your account" else "Continue",
            { go() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 24.dp),
            enabled = name.value.isNotBlank() && !busy
        )
    }
}

// --- 3. Secret key
@Composable
private fun KeyStep() {
    val ctx = LocalContext.current
    val app = ctx.margin
    val clipboard = LocalClipboardManager.current
    // Nothing to show until a key exists.
    val key = app.identity.key ?: return
    // Both flags use plain remember, so rotating the device unticks the checkbox and resets the
    // Copy label.
    var understood by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }

    Column(Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 28.dp)
    ) {
        Spacer(Modifier.height(36.dp))
        Text("YOUR SECRET KEY", style = T.caps)
        Spacer(Modifier.height(10.dp))
        Text(
            "This key is your account.",
            style = T.title.copy(fontSize = 26.sp, lineHeight = 33.sp)
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Type it on any phone to get your reading back. Keep it somewhere safe and private. If you lose it, no one can recover your account.",
            style = T.sub.copy(lineHeight = 21.sp)
        )

        Spacer(Modifier.height(24.dp))
        KeyGrid(key)

        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Pill(
                if (copied) "Copied" else "Copy",
                {
                    // The clipboard gets the formatted form from Identity.pretty rather than the
                    // raw key. copied stays true for the rest of this screen's life, so the label
                    // never switches back.
                    clipboard.setText(AnnotatedString(Identity.pretty(key)))
                    copied = true
                },
                small = true,
                ghost = true
            )
            Pill(
                "Save to notes",
                {
                    // Sends the same formatted key as plain text through the system chooser, so
                    // the user can pick any app that accepts shared text. Nothing here checks
                    // whether the key was actually saved.
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "My Margin secret key. Keep private.\n" + Identity.pretty(key)
                        )
                    }
                    ctx.startActivity(Intent.createChooser(share, "Save your key"))
                },
                small = true,
                ghost = true
            )
        }

        Spacer(Modifier.height(28.dp))
        // The whole row, label included, is the tap target. Each tap flips understood, which
        // redraws the box and also gates the Start reading button.
        Row(
            Modifier
                .fillMaxWidth()
                .tap { understood = !understood }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background so the ticked box gets rounded corners. When unticked,
            // only a 1.5 dp rounded border is drawn.
            Box(
                Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .then(
                        if (understood) Modifier.background(C.ink)
                        else Modifier.border(1.5.dp, C.sub, RoundedCornerShape(6.dp))
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (understood) Text(
                    "✓",
                    style = T.text.copy(color = C.bg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                )
            }
            Spacer(Modifier.width(12.dp))
            Text("I saved my key somewhere safe", style = T.text)
        }

        Spacer(Modifier.height(24.dp))
        // This is the only action that moves forward from this screen. It calls markSaved on
        // identity, and nothing here changes the step value.
        Pill(
            "Start reading",
            { app.identity.markSaved() },
            modifier = Modifier.fillMaxWidth(),
            enabled = understood
        )
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Lays out Identity.groups(key) as a four-by-two grid numbered from 1, read left to right and then
 * top to bottom.
 */
@Composable
fun KeyGrid(key: String) {
    val groups = Identity.groups(key)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(C.box)
            .border(1.dp, C.line, RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (r in 0 until 4) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                for (c in 0 until 2) {
                    // Cells are indexed row by row: row 2, column 1 gives 2 * 2 + 1 = 5, which is
                    // labelled 6. Only indexes 0 to 7 are drawn, so any group after the eighth is
                    // not shown, and getOrNull leaves a missing group as an empty cell.
                    val idx = r * 2 + c
                    val g = groups.getOrNull(idx) ?: ""
                    // Giving each of the two cells weight(1f) splits the row width evenly, which
                    // keeps the second column lined up across all four rows.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${idx + 1}",
                            style = T.tiny,
                            modifier = Modifier.width(18.dp)
                        )
                        Text(
                            g,
                            style = T.fig.copy(fontSize = 24.sp, letterSpacing = 2.sp)
                        )
                    }
                }
            }
        }
    }
}

// --- 4. Restore from key
@Composable
private fun RestoreStep(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.margin
    val scope = rememberCoroutineScope()
    // The field holds a TextFieldValue instead of a String so onValueChange can place the cursor
    // after reformatting.
    var field by remember { mutableStateOf(TextFieldValue("")) }
    val busyState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    var err by errState
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    // This is recomputed on every recomposition from the displayed text, so the digit counter and
    // the Restore button always match what the field shows.
    val clean = Identity.clean(field.text).take(Identity.DIGITS)

    Column(Modifier
        .fillMaxSize()
        .imePadding()
    ) {
        BackBar(onBack = onBack)
        Column(Modifier
            .padding(horizontal = 28.dp)
            .weight(1f)
        ) {
            Spacer(Modifier.height(20.dp))
            Text("Enter your key", style = T.title.copy(fontSize = 26.sp))
            Spacer(Modifier.height(8.dp))
            Text("The 32 digits you saved when you made your account. Pasting works too.", style = T.sub)

            Spacer(Modifier.height(24.dp))
            // Each change is cleaned, cut to Identity.DIGITS, reformatted with pretty and written
            // back with the cursor at the end. A paste therefore lands in a single pass, while an
            // edit in the middle sends the cursor to the end. Any change also clears the error.
            BasicTextField(
                value = field,
                onValueChange = { v ->
                    val c = Identity.clean(v.text).take(Identity.DIGITS)
                    val p = Identity.pretty(c)
                    field = TextFieldValue(p, TextRange(p.length))
                    err = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .clip(RoundedCornerShape(18.dp))
                    .background(C.box)
                    .border(1.dp, C.line, RoundedCornerShape(18.dp))
                    .padding(18.dp),
                textStyle = T.fig.copy(fontSize = 22.sp, letterSpacing = 1.sp, lineHeight = 34.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                cursorBrush = SolidColor(C.ink),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The grouped placeholder shows only while the field is empty.
                        if (field.text.isEmpty()) {
                            Text(
                                "0000 0000 0000 0000",
                                style = T.fig.copy(color = C.mute, fontSize = 22.sp)
                            )
                        }
                        inner()
                    }
                }
            )
            Spacer(Modifier.height(10.dp))
            Text(
                err ?: "${clean.length} of 32 digits",
                style = T.small.copy(color = if (err != null) C.ink else C.sub)
            )
        }
        // Restore is enabled only when clean has exactly Identity.DIGITS characters and nothing is
        // running. On tap, the current clean value goes to restoreStepSubmit along with both state
        // holders, so the function can set the error and clear busy.
        Pill(
            if (busy) "Finding your account" else "Restore",
            {
                busy = true
                err = null
                scope.launch { restoreStepSubmit(app, clean, errState, busyState) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 24.dp),
            enabled = clean.length == Identity.DIGITS && !busy
        )
    }
}

// --- shared round icon

@Composable
fun CircleIcon(icon: ImageVector) {
    // Centres a 22 dp icon tinted with C.ink inside a 40 dp circular clip. contentDescription is
    // null, so accessibility services treat the icon as decorative.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = C.ink
        )
    }
}
