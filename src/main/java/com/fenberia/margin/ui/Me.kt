/*
 * Builds the account screen as one scrolling column. It reads the stored identity, and collects
 * the live profile, online flag and unsent count as state, then draws picture, name, friend ID,
 * handles, devices, secret key and sign-out. Edits sit in local state buffers and are committed
 * through one save helper, which launches the suspend work in the composition's scope and turns
 * any thrown error into an on-screen note. Handle draws one filtered handle field, and squareJpeg
 * decodes a picked image into a 512px square JPEG on the IO dispatcher.
 */
package com.fenberia.margin.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.data.Identity
import com.fenberia.margin.margin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.min

/** Your person: picture, social handles and the quiet account controls. */
@Composable
fun MeScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val m = ctx.margin
    val identity = m.identity

    // me stays null until the profile arrives, so each section that uses it has a fallback: a
    // hint, no remove link, or an empty device list.
    val me by m.social.me.collectAsStateWithLifecycle()
    val online by m.social.online.collectAsStateWithLifecycle()
    // Before the flow emits, unsent reads as 0, so the screen says everything is saved and
    // sign-out stays enabled.
    val unsent by m.repo.unsent.collectAsStateWithLifecycle(0)
    val clip = LocalClipboardManager.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // Local edit buffers, committed on Done like a field.
    val nameField = remember { mutableStateOf(identity.name) }
    // The buffer is remembered without a key, so it starts from identity.name once. The state
    // object itself, not a string snapshot, is handed to saveName.
    var name by nameField
    // Keyed on the profile's value, so when that value changes (null to a stored handle on first
    // load, or after a save) the remembered state is rebuilt and replaces whatever was typed.
    val telegramField = remember(me?.telegram) { mutableStateOf(me?.telegram ?: "") }
    val instagramField = remember(me?.instagram) { mutableStateOf(me?.instagram ?: "") }
    var telegram by telegramField
    var instagram by instagramField
    var revealed by remember { mutableStateOf(false) }
    // Holds which item was copied last, "id" or "key", so only that button reads "Copied". Nothing
    // here clears it, so the label stays until the other item is copied.
    var copied by remember { mutableStateOf<String?>(null) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // With no friend ID, copy and share both receive an empty string.
    val friendId = identity.friendId ?: ""

    // Runs a profile change and leaves a note when it fails.
    fun save(block: suspend () -> Unit) = scope.launch {
        note = null
        try { block() } catch (_: Throwable) {
            note = if (online) "Couldn't save. Try again." else "You're offline. Profile changes need internet."
        }
    }

    // A null uri means the picker was dismissed, so nothing is saved.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) save { uploadSquaredAvatar(m, ctx, uri) } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        BackBar(onBack = onBack)

        Column(Modifier.padding(horizontal = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.tap {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                ) {
                    // The initial is the first character of the edited name, uppercased. A blank
                    // result shows "?"; for example, a name starting with a space gives " ", which
                    // is blank.
                    Avatar(
                        name.take(1).uppercase().ifBlank { "?" },
                        true, 80.dp,
                        m.social.avatarUrl(me?.avatar),
                    )
                    Box(
                        Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp)
                            .size(28.dp).clip(CircleShape).background(C.box2)
                            .border(2.dp, C.bg, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Ic.camera, "Change picture", tint = C.ink,
                            modifier = Modifier.size(15.dp),
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // Input is cut to 40 characters. Done saves only when the name is non-blank
                    // and differs from identity.name; otherwise it only drops focus.
                    BasicTextField(
                        value = name,
                        onValueChange = { name = it.take(40) },
                        textStyle = T.title.copy(fontSize = 26.sp),
                        cursorBrush = SolidColor(C.ink),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            focus.clearFocus()
                            if (name.isNotBlank() && name != identity.name) {
                                save { saveName(m, nameField) }
                            }
                        }),
                        singleLine = true,
                    )
                    // Until the profile loads, the join date is unknown and the hint shows
                    // instead.
                    Text(
                        me?.let { "On Margin since ${fullDate(it.createdAt)}" }
                            ?: "Tap your name to change it",
                        style = T.small,
                    )
                }
            }

            // The remove link is shown only while the profile has an avatar.
            me?.avatar?.let {
                Spacer(Modifier.height(10.dp))
                Text(
                    "Remove picture", style = T.small,
                    modifier = Modifier.tap { save { removeAvatar(m) } },
                )
            }
            note?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, style = T.small.copy(color = C.ink))
            }
        }

        Spacer(Modifier.height(28.dp))
        Section(
            heading = "Friend ID",
            sub = "Share it so people can add you",
        )
        Spacer(Modifier.height(10.dp))
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // prettyId formats the ID for display only. Copy and Share both use the raw friendId.
            Text(
                Identity.prettyId(friendId), style = T.fig.copy(fontSize = 28.sp, letterSpacing = 3.sp),
                modifier = Modifier.weight(1f),
            )
            Chip(if (copied == "id") "Copied" else "Copy") {
                clip.setText(AnnotatedString(friendId))
                copied = "id"
            }
            Spacer(Modifier.width(8.dp))
            Pill("Share", { shareId(ctx, friendId) })
        }
        Hairline()

        Spacer(Modifier.height(28.dp))
        Section(heading = "Find me on")
        Spacer(Modifier.height(10.dp))
        Hairline()
        // Unlike the name field, Done here always saves, even when the value is unchanged or
        // empty.
        Handle(
            label = "Telegram", value = telegram,
            onChange = { telegram = it },
            onDone = { focus.clearFocus(); save { saveTelegram(m, telegramField) } },
        )
        Hairline()
        Handle(
            label = "Instagram", value = instagram,
            onChange = { instagram = it },
            onDone = { focus.clearFocus(); save { saveInstagram(m, instagramField) } },
        )
        Hairline()
        Text(
            "Friends see these on your profile.",
            style = T.small, modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
        )

        Spacer(Modifier.height(22.dp))
        Section(heading = "Signed in on")
        Spacer(Modifier.height(10.dp))
        Hairline()
        // The current device is found by matching its id against identity.deviceId. Only the other
        // devices get a Forget link, so this phone can't forget itself from here.
        me?.devices.orEmpty().forEach { d ->
            val here = d.id == identity.deviceId
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.phone, null, tint = C.sub, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        d.name + if (here) ", this phone" else "",
                        style = T.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "First ${fullDate(d.firstSeen)}. Last active ${fullDate(d.lastSeen)}.",
                        style = T.small,
                    )
                }
                if (!here) {
                    Text(
                        "Forget", style = T.small,
                        modifier = Modifier.tap { save { forgetSeenDevice(m, d) } },
                    )
                }
            }
            Hairline()
        }
        // Example: unsent 3 reads "3 changes waiting for internet."; unsent 0 gives the saved
        // message.
        Text(
            when {
                unsent > 0 -> "$unsent changes waiting for internet."
                else -> "Everything on this phone is saved to your account."
            },
            style = T.small,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
        )

        // The secret key, hidden until asked for.
        Spacer(Modifier.height(22.dp))
        Section(heading = "Secret key", sub = "Keep it private")
        Spacer(Modifier.height(10.dp))
        Column(Modifier.padding(horizontal = 24.dp)) {
            // The key grid is only composed while revealed; otherwise an empty BoxCard takes its
            // place.
            if (revealed) {
                KeyGrid(identity.key ?: "")
            } else {
                BoxCard {}
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Never share it. On a new phone choose \"I have a key\" and type it to bring everything back.",
                style = T.small,
            )
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pill(if (revealed) "Hide" else "Show key", { revealed = !revealed }, ghost = true)
                if (revealed) {
                    // The clipboard gets the key in Identity.pretty form, not the raw key string.
                    Pill(
                        label = if (copied == "key") "Copied" else "Copy",
                        onClick = {
                            clip.setText(AnnotatedString(Identity.pretty(identity.key ?: "")))
                            copied = "key"
                        },
                        ghost = true,
                    )
                }
            }
        }

        Spacer(Modifier.height(36.dp))
        Hairline()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Sign out of this phone", style = T.body)
                Text(
                    when {
                        // Order matters: being offline with unsent changes outranks the
                        // confirmation text, matching the disabled button below.
                        unsent > 0 && !online ->
                            "Go online first, $unsent changes haven't been saved to your account yet."
                        confirmSignOut ->
                            "Tap again. Your reading leaves this phone and your key brings it back."
                        else -> "Your account stays safe with your key."
                    },
                    style = T.small,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Two taps are needed: the first only arms confirmSignOut and makes the pill solid,
            // and the second launches wipeAll directly, outside save, so no note is shown for it.
            // The pill is disabled only when changes are unsent and the phone is offline; for
            // example, unsent 3 with online false gives enabled false.
            Pill(
                label = "Sign out",
                onClick = {
                    if (!confirmSignOut) confirmSignOut = true
                    else scope.launch { wipeAll(m, identity) }
                },
                ghost = !confirmSignOut,
                enabled = unsent == 0 || online,
            )
        }
        Hairline()
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * One handle row: a fixed 96dp label, an "@" prefix and a text field. The caller owns the value
 * and decides what Done does.
 */
@Composable
private fun Handle(label: String, value: String, onChange: (String) -> Unit, onDone: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = T.sub, modifier = Modifier.width(96.dp))
        Text("@", style = T.text.copy(color = C.mute))
        // Every edit keeps only letters, digits, '.' and '_', then cuts to 32 characters, so
        // "my-name!" becomes "myname". isLetterOrDigit also accepts non-ASCII letters and digits.
        BasicTextField(
            value = value,
            // Only usernames belong here.
            onValueChange = { v -> onChange(v.filter { it.isLetterOrDigit() || it == '.' || it == '_' }.take(32)) },
            textStyle = T.text.copy(fontSize = 15.sp),
            cursorBrush = SolidColor(C.ink),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            modifier = Modifier.weight(1f),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn beneath the real field and only while the value is
                    // empty, so it never overlaps typed text.
                    if (value.isEmpty()) {
                        Text("username", style = T.text.copy(color = C.mute, fontSize = 15.sp))
                    }
                    inner()
                }
            },
        )
    }
}

/** Downsizes a chosen picture to a 512px square JPEG. */
suspend fun squareJpeg(ctx: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // The first pass reads only the dimensions into opts, without allocating pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
    var sample = 1
    // Doubles the sample while the shorter side would still be at least 512 after another halving.
    // For 3000x4000: 3000/2=1500 gives 2, 3000/4=750 gives 4, and 3000/8=375 stops, so sample is
    // 4.
    while (min(opts.outWidth, opts.outHeight) / (sample * 2) >= 512) sample *= 2
    // A second stream is opened because the first was consumed by the bounds pass. Either !!
    // throws NullPointerException if the resolver returns no stream or decoding fails.
    val src = ctx.contentResolver.openInputStream(uri)!!.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }!!
    // Center crop to the shorter side: a decoded 750x1000 gives side 750 at x 0 and y 125.
    val side = min(src.width, src.height)
    val cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
    // Scales to exactly 512x512 with filtering, which enlarges crops smaller than 512.
    val out = Bitmap.createScaledBitmap(cropped, 512, 512, true)
    // Encodes as JPEG at quality 85 and returns the bytes.
    ByteArrayOutputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 85, it); it.toByteArray() }
}
