/*
 * Shows the reading library and the flow for adding a book. LibraryScreen collects the
 * repository's books and sessions, keeps only the selected shelf's books and shows them either as
 * a list with progress (Reading) or as a grid (the other shelves), followed by a summary caption.
 * AddBookScreen waits for typing to pause, then searches through the social service and lists the
 * results with a row for adding by hand. Any pick stores a Draft, which opens AddSheet for
 * editing; saving calls repo.add and then clears the draft and leaves the screen. Cover photos
 * picked in the sheet go through coverJpeg before they are stored.
 */
package com.fenberia.margin.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.margin
import com.fenberia.margin.repo
import com.fenberia.margin.data.ApiError
import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Session
import com.fenberia.margin.data.Shelf
import com.fenberia.margin.data.Social
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * shelves and shelfNames are parallel lists: tab index i shows shelfNames[i] and selects
 * shelves[i], so both need the same order and length. AddSheet also treats index 0 as Reading.
 */
internal val shelves = listOf(Shelf.READING, Shelf.WANT, Shelf.FINISHED)
private val shelfNames = listOf("Reading", "Want to read", "Finished")

@Composable
fun LibraryScreen(onBook: (Long) -> Unit, onAdd: () -> Unit) {
    val repo = LocalContext.current.repo
    // Both flows start as empty lists, so the first frames show the empty-shelf captions until the
    // repository emits.
    val books by repo.books.collectAsStateWithLifecycle(initialValue = emptyList())
    val sessions by repo.sessions.collectAsStateWithLifecycle(initialValue = emptyList())
    // Only the index is saved, so the chosen tab survives recreation; it always indexes into
    // shelves.
    var shelfIdx by rememberSaveable { mutableIntStateOf(0) }
    val shelf = shelves[shelfIdx]
    // Finished books are ordered by finishedDay, newest first; the other shelves keep the
    // repository's order.
    val shown = books.filter { it.shelf == shelf }
        .let { if (shelf == Shelf.FINISHED) it.sortedByDescending { b -> b.finishedDay } else it }
    // This is read from the system clock on every recomposition and is passed to progression for
    // each row.
    val today = LocalDate.now().toEpochDay()

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 20.dp, top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Library", style = T.title, modifier = Modifier.weight(1f))
            Pill("Add", onAdd, small = true)
        }

        Spacer(Modifier.height(12.dp))
        ThinTabs(shelfNames, shelfIdx, onSelect = { shelfIdx = it })

        // Pages left on the Reading shelf, whole books on the others.
        val remaining = shown.sumOf { if (it.shelf == Shelf.READING) it.pages - it.page else it.pages }
        // Example: Reading holds a 300-page book at page 120 and a 200-page book at page 0, so
        // remaining is 180 + 200 = 380 and the caption reads "2 books, 380 pages to go". An empty
        // shelf gets its own prompt instead of counts.
        val caption = when {
            shown.isEmpty() -> when (shelf) {
                Shelf.READING -> "Nothing on the go. Add a book, or start one from Want to read."
                Shelf.WANT -> "Books you'd like to read next go here."
                Shelf.FINISHED -> "Books you finish get their own edition here."
            }
            // On Finished, remaining is the sum of whole page counts, which is why it reads as
            // pages read.
            shelf == Shelf.FINISHED -> "${shown.size} books, ${fmt(remaining)} pages read."
            else -> "${shown.size} books, ${fmt(remaining)} pages to go."
        }

        if (shelf == Shelf.READING) {
            // Books in progress are a list with their progress; the other shelves are grids.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Keying by id keeps each row's state attached to its book when the order changes;
                // a LazyColumn requires these keys to be unique.
                items(shown, key = { it.id }) { b ->
                    val (pct, parts) = progression(b, sessions, today)
                    BookRow(
                        b,
                        onClick = { onBook(b.id) },
                        caption = when {
                            // The checks run in order: a page of zero or less reads "No pages yet"
                            // before the finished check. A book still on Reading whose page has
                            // reached its page count reads "Finished".
                            b.page <= 0 -> "No pages yet"
                            b.page >= b.pages -> "Finished"
                            else -> "${b.page} pages read, $pct%"
                        },
                        parts = parts,
                    )
                }
                // The caption is the last list item, so it scrolls with the books instead of
                // staying fixed.
                item {
                    Text(caption, style = T.tiny, modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 14.dp))
                }
            }
        } else {
            // Finished uses two wider columns with a 20dp gap; Want to read uses three columns
            // with a 12dp gap.
            LazyVerticalGrid(
                GridCells.Fixed(if (shelf == Shelf.FINISHED) 2 else 3),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalArrangement = Arrangement.spacedBy(if (shelf == Shelf.FINISHED) 20.dp else 12.dp),
            ) {
                items(shown, key = { it.id }) { b ->
                    val sub = if (shelf == Shelf.WANT) b.author else null
                    BookCell(b, onClick = { onBook(b.id) }, caption = sub)
                }
                // A span of maxLineSpan gives the caption a full row instead of a single cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(caption, style = T.tiny, modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 14.dp))
                }
            }
        }
    }
}

@Composable
fun AddBookScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val m = ctx.margin
    val online by m.social.online.collectAsStateWithLifecycle()
    // Only the query is saved across recreation. Results, loading, error and draft use remember
    // and reset, and the effect below runs again because q is one of its keys.
    var q by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf(listOf<Social.Found>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf<Draft?>(null) }
    // A tapped search result becomes the draft the sheet opens with.
    val picked = remember { mutableStateOf<Social.Found?>(null) }
    LaunchedEffect(picked.value) {
        picked.value?.let { draft = Draft(it.title, it.author, it.pages, it.coverLarge ?: it.cover, it.year) }
        picked.value = null
    }
    val focus = remember { FocusRequester() }
    // Focus is requested once, on first composition, so the search field is active when the screen
    // opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // This is keyed on q and online: any change cancels the running block (during the delay or the
    // search) and starts it over. That restart is what makes the delay act as a debounce.
    LaunchedEffect(q, online) {
        error = null
        // Queries shorter than two characters after trimming clear the list without a request. For
        // example, " a " trims to "a", which has length 1.
        if (q.trim().length < 2) {
            results = emptyList()
            loading = false
            return@LaunchedEffect
        }
        // The offline check comes before the delay, so the offline message appears at once and no
        // search is attempted.
        if (!online) {
            results = emptyList()
            error = "You're offline. You can still add a book by hand."
            return@LaunchedEffect
        }
        // Wait for typing to settle before searching; a new query restarts this effect.
        delay(320)
        // loading turns on only after the delay has passed, so skeleton rows appear only once a
        // search really starts.
        loading = true
        runCatching { m.social.search(q) }
            .onSuccess {
                results = it
                // An empty successful result is shown through the error line, since results is
                // then empty.
                if (it.isEmpty()) error = "No books found. Try the author too, or add it by hand."
            }
            .onFailure {
                // A search cancelled by newer typing ends here, showing nothing.
                if (it is CancellationException) throw it
                // An ApiError's own message is shown; any other failure, or an ApiError with a
                // null message, gets the generic text.
                error = (it as? ApiError)?.message ?: "Couldn't search right now. Check your internet."
            }
        // This is reached after either outcome of the search.
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        BackBar(title = "Add a book", onBack = onDone)

        Row(
            Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(C.box2)
                .border(1.dp, C.line, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.search, null, Modifier.size(19.dp), C.sub)
            Spacer(Modifier.width(10.dp))
            BasicTextField(
                value = q,
                onValueChange = { q = it.take(120) },
                modifier = Modifier.weight(1f).focusRequester(focus),
                singleLine = true,
                textStyle = T.text.copy(fontSize = 16.sp),
                cursorBrush = SolidColor(C.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            ) { inner ->
                Box {
                    if (q.isEmpty()) Text(
                        "Title, author or ISBN", style = T.text.copy(color = C.mute, fontSize = 16.sp),
                    )
                    inner()
                }
            }
            // Clearing sets q to empty, which restarts the effect and empties the results through
            // the short-query path.
            if (q.isNotEmpty()) Text("Clear", style = T.small, modifier = Modifier.tap { q = "" })
        }
        Spacer(Modifier.height(12.dp))
        Hairline()

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Skeleton rows appear only while loading with no results. During a new search, the
            // earlier results stay visible instead.
            if (loading && results.isEmpty()) items(5) { Skeleton() }
            error?.let { line -> item { ErrorLine(line) } }
            items(results.size) { i -> AddBookItem(results, i, picked) }
            // The by-hand row is always last and receives the current query text.
            item { AddByHandRow(q, onPick = { draft = it }) }
        }
    }

    // The sheet is shown while draft is non-null. Dismissing only clears it; adding clears it and
    // then calls onDone to leave the screen.
    draft?.let {
        AddSheet(
            d = it,
            onDismiss = { draft = null },
            onAdded = {
                draft = null
                onDone()
            },
        )
    }
}

/** The last row: adds what was typed as a book by hand. */
@Composable
private fun AddByHandRow(q: String, onPick: (Draft) -> Unit) {
    Column(Modifier.fillMaxWidth().tap { onPick(Draft(q.trim(), "", null, null, null)) }.padding(horizontal = 24.dp, vertical = 16.dp)) {
        Text("Add it by hand", style = T.body)
        Text(if (q.isBlank()) "Type the title, author and pages yourself." else "\"${q.trim()}\", with the pages in your copy", style = T.small)
    }
}

/** A Reading row's percent and fill, with the book's pages today taken from [sessions]. */
private fun progression(b: Book, sessions: List<Session>, today: Long): Pair<Int, List<Pair<Float, Color>>> =
    (b.progress * 100).toInt() to bookFills(b, sessions.filter { it.bookId == b.id && it.day == today }.sumOf { it.pages })

@Composable
internal fun Skeleton() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(46.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(C.box2),
        )
        Spacer(Modifier.width(16.dp))
        Column {
            Box(
                Modifier
                    .width(170.dp)
                    .height(13.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(C.box2),
            )
            Spacer(Modifier.height(9.dp))
            Box(
                Modifier
                    .width(110.dp)
                    .height(11.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(C.box),
            )
        }
    }
}

@Composable
private fun AddSheet(d: Draft, onDismiss: () -> Unit, onAdded: () -> Unit) {
    val ctx = LocalContext.current
    val m = ctx.margin
    val scope = rememberCoroutineScope()
    // Fields take their first values from the draft. When the draft has no page count, pages
    // starts empty.
    var title by remember { mutableStateOf(d.title) }
    var author by remember { mutableStateOf(d.author) }
    val pagesField = remember { mutableStateOf(d.pages?.toString().orEmpty()) }
    val pageField = remember { mutableStateOf("") }
    val pages by pagesField
    val page by pageField
    // This is an index into shelves for the sheet's tabs; 0 (Reading) is the default.
    var shelf by remember { mutableIntStateOf(0) }
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    // Set on the first tap of "Add to library", so a second tap can't add the book twice.
    var adding by remember { mutableStateOf(false) }
    val p = pages.toIntOrNull()
    // Adding is allowed only with a non-blank title and a page count that parses to a positive
    // Int. For example, "0" or "12a" keeps the button disabled.
    val ok = title.isNotBlank() && p != null && p > 0

    // A null uri (the picker was cancelled) does nothing. A failure inside coverJpeg is dropped by
    // runCatching, so the previous photo stays. The preview is decoded from the same JPEG bytes
    // that will be stored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            runCatching { coverJpeg(ctx, uri) }.onSuccess {
                photo = it
                preview = BitmapFactory.decodeByteArray(it, 0, it.size)
            }
        }
    }
    // The cover box and its label share this launcher, which is limited to images.
    val pickCover = {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(C.box)
                .border(1.dp, C.line, RoundedCornerShape(24.dp))
                .verticalScroll(rememberScrollState())
                .padding(22.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Tapping the cover picks a photo for it.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.width(84.dp).height(126.dp).tap(pickCover)) {
                        val bm = preview
                        // The cover shown follows this priority: a freshly picked photo, then the
                        // draft's cover, then the camera placeholder.
                        if (bm != null) Image(
                            bm.asImageBitmap(), null,
                            Modifier.matchParentSize().clip(RoundedCornerShape(3.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        else if (d.cover != null) Cover(
                            d.cover, title, Modifier.matchParentSize(),
                        )
                        else Box(
                            Modifier
                                .matchParentSize()
                                .clip(RoundedCornerShape(3.dp))
                                .border(1.dp, C.line, RoundedCornerShape(3.dp)),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Ic.camera, null, Modifier.size(24.dp), C.sub) }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The label says "Add cover" only when there is neither a picked photo nor a
                    // draft cover.
                    Text(
                        if (photo == null && d.cover == null) "Add cover" else "Change cover",
                        style = T.small.copy(color = C.ink, fontSize = 12.sp),
                        modifier = Modifier.tap(pickCover),
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // Titles may wrap to three lines and are capped at 200 characters; authors
                    // stay on one line and are capped at 120.
                    Field(
                        title, { title = it.take(200) }, "Title",
                        T.title.copy(fontSize = 20.sp, lineHeight = 26.sp),
                        singleLine = false,
                    )
                    Spacer(Modifier.height(6.dp))
                    Field(author, { author = it.take(120) }, "Author", T.sub)
                    d.year?.let {
                        Text("First published $it", style = T.tiny, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            Hairline()
            Line("Pages in your copy") { AddSheetPagesField(pagesField) }
            if (shelf == 0) Line("I'm on page") { AddSheetPageField(pageField) }

            Spacer(Modifier.height(10.dp))
            ThinTabs(shelfNames, shelf, onSelect = { shelf = it })

            Spacer(Modifier.height(20.dp))
            Pill(
                "Add to library",
                enabled = ok && !adding,
                onClick = {
                    adding = true
                    scope.launch {
                        // p!! relies on ok gating the button, so p is a positive Int here. Text
                        // that does not parse as a page becomes null. Picked photo bytes take
                        // precedence over the draft's cover.
                        m.repo.add(
                            title = title.trim(), author = author.trim(), pages = p!!,
                            shelf = shelves[shelf], page = page.toIntOrNull() ?: 0,
                            cover = d.cover, coverPhoto = photo,
                        )
                        // onAdded runs only after add returns inside the launched coroutine.
                        onAdded()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Cancel", style = T.sub,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .tap(onDismiss)
                    .padding(8.dp),
            )
        }
    }
}

@Composable
private fun Line(k: String, content: @Composable () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(k, style = T.sub, modifier = Modifier.weight(1f))
        Box(Modifier.width(90.dp), contentAlignment = Alignment.CenterEnd) { content() }
    }
    Hairline()
}

@Composable
internal fun Field(
    value: String,
    set: (String) -> Unit,
    hint: String,
    style: TextStyle,
    number: Boolean = false,
    singleLine: Boolean = true,
) {
    // Number mode aligns text to the end and uses the number keyboard with no capitalization. Text
    // mode capitalizes words. Multi-line fields are limited to three lines.
    BasicTextField(
        value,
        set,
        Modifier.fillMaxWidth(),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 3,
        cursorBrush = SolidColor(C.ink),
        textStyle = style.copy(textAlign = if (number) TextAlign.End else TextAlign.Start),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (number) KeyboardType.Number
            else KeyboardType.Text,
            capitalization = if (number) KeyboardCapitalization.None
            else KeyboardCapitalization.Words,
        ),
    ) { inner ->
        Box(contentAlignment = if (number) Alignment.CenterEnd else Alignment.CenterStart) {
            // The hint is drawn in the same Box beneath the real field, and only while the value
            // is empty.
            if (value.isEmpty()) Text(hint, style = style.copy(color = C.mute))
            inner()
        }
    }
}

// Decodes the picked image downsampled, crops it to 2:3 around the centre and
// re-encodes it as a 600x900 JPEG.
suspend fun coverJpeg(ctx: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // This first pass decodes only the dimensions into opts and allocates no pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }
    var s = 1
    // The sample size doubles while one more halving would still leave at least 600x900. For
    // 4000x6000: s=1 passes (2000x3000), s=2 passes (1000x1500), and s=4 fails (500 < 600), so s
    // ends at 4 and the decode is about 1000x1500.
    while (opts.outWidth / (s * 2) >= 600 && opts.outHeight / (s * 2) >= 900) s *= 2
    val bm = ctx.contentResolver.openInputStream(uri)!!
        .use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }!!

    // An image wider than 2:3 (width*3 > height*2) keeps its full height and gets width
    // height*2/3; otherwise it keeps its full width and gets height width*3/2. For example,
    // 1000x1200 gives 800x1200.
    val (w, h) = if (bm.width * 3 > bm.height * 2)
        (bm.height * 2 / 3) to bm.height
    else bm.width to (bm.width * 3 / 2)
    // The offsets centre the crop. In the 1000x1200 example, x = (1000 - 800) / 2 = 100 and y = 0.
    val cropped = Bitmap.createBitmap(bm, (bm.width - w) / 2, (bm.height - h) / 2, w, h)
    // The result is always exactly 600x900 with filtering, so images smaller than that are scaled
    // up.
    val out = Bitmap.createScaledBitmap(cropped, 600, 900, true)
    ByteArrayOutputStream().use {
        // The image is encoded as JPEG at quality 85, and the resulting bytes are what coverJpeg
        // returns.
        out.compress(Bitmap.CompressFormat.JPEG, 85, it)
        it.toByteArray()
    }
}
