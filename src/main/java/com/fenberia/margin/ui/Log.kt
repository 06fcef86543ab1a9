/*
 * Screen for logging reading progress on one book. It loads the book from the repository flow,
 * then offers three ways to record progress. Dragging across a grid of blocks for the pages after
 * the current one sets a count, a dialog takes a typed page, and a chip marks the book finished.
 * LogScreen holds the read count and the dialog flag. PageGrid reports counts through onRead,
 * TypePage reports a page through onSave, and the Save pill, the finish chip and the dialog all go
 * through logTo, which writes with repo.logPage and then calls onDone.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenberia.margin.repo
import kotlinx.coroutines.launch

/**
 * COLS times ROWS caps the grid at eighty blocks, so one drag can log at most eighty pages; typing
 * a page or finishing the book is not bound by this cap.
 */
private const val COLS = 10
private const val ROWS = 8
/**
 * CELL sets the height of each grid row and of each row label, while block width comes from the
 * canvas width divided by COLS.
 */
private val CELL = 31.dp

/**
 * Logs the pages read since the last entry: one block per page from the current
 * page on, filled by dragging across the grid.
 */
@Composable
fun LogScreen(bookId: Long, onDone: () -> Unit) {
    val repo = LocalContext.current.repo
    val book by repo.book(bookId).collectAsStateWithLifecycle(initialValue = null)
    // Nothing is composed while the flow still holds its null initial value or emits null.
    val b = book ?: return
    val scope = rememberCoroutineScope()
    val feedback = LocalHapticFeedback.current

    val startPage = b.page + 1
    // For page 120 of 300, startPage is 121 and pages is min(180, 80) = 80; for page 295 it is 5
    // blocks; at or past the last page it is 0 blocks.
    val pages = minOf((b.pages - b.page).coerceAtLeast(0), COLS * ROWS)
    // Keyed on bookId, so a different book starts again from zero.
    var read by remember(bookId) { mutableIntStateOf(0) }     // starts empty
    var typing by remember { mutableStateOf(false) }

    // The write runs in the screen's coroutine scope, and onDone runs only after logPage returns;
    // if logPage throws, onDone is not reached.
    fun logTo(toPage: Int, finished: Boolean = false) = scope.launch {
        repo.logPage(b.id, toPage, finished)
        onDone()
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        // Header
        Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Cancel", style = T.sub.copy(fontSize = 15.sp), modifier = Modifier.tap(onDone))
            Text(b.title, style = T.body, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, maxLines = 1)
            Spacer(Modifier.width(48.dp))
        }
        Spacer(Modifier.height(14.dp))

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("READ NOW", style = T.caps)
            Spacer(Modifier.height(6.dp))
            Text(read.toString(), style = T.fig.copy(fontSize = 64.sp, lineHeight = 70.sp))
            // The subtitle shows the page the save would record, for example page 120 plus 3 read
            // gives page 123.
            Text(
                if (read == 0) "Drag across the pages you read" else "pages, now on page ${b.page + read}",
                style = T.sub,
            )
        }
        Spacer(Modifier.height(24.dp))

        PageGrid(startPage, pages, read) { new ->
            if (new != read) {
                feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                read = new
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "One block, one page. Started at page $startPage.",
            style = T.small,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            Chip(text = "Type a page", onClick = { typing = true })
            Chip(text = "Finished the book", onClick = { logTo(b.pages, finished = true) })
        }

        Spacer(Modifier.weight(1f))
        val save = if (read > 0) "Save $read pages" else "Save"
        Pill(
            save,
            { logTo(b.page + read) },
            Modifier.align(Alignment.CenterHorizontally).padding(bottom = 24.dp),
            enabled = read > 0,
        )
    }

    if (typing) {
        TypePage(
            current = b.page,
            total = b.pages,
            onDismiss = { typing = false },
            onSave = { p ->
                typing = false
                logTo(p)
            },
        )
    }
}

@Composable
private fun PageGrid(startPage: Int, cells: Int, read: Int, onRead: (Int) -> Unit) {
    // Ceiling division: 25 blocks need 3 rows, and 0 blocks give 0 rows and a canvas of zero
    // height.
    val rows = (cells + COLS - 1) / COLS
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(34.dp), horizontalAlignment = Alignment.Start) {
            repeat(rows) { r ->
                Box(Modifier.height(CELL).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    // Each label is the first page in its row, so with startPage 121 row 2 shows
                    // 141.
                    Text("${startPage + r * COLS}", style = T.tiny.copy(fontSize = 10.5.sp))
                }
            }
        }
        Canvas(
            Modifier
                .weight(1f)
                .height(CELL * rows)
                .pointerInput(cells) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        var cell = -1
                        // at maps a point to a block index, or -1 outside the canvas or past the
                        // last block. With width 300 and 3 rows over 93 px, point (95, 40) gives
                        // column 3 and row 1, which is index 13. A point exactly on the right edge
                        // yields column COLS and is rejected by the range check.
                        fun at(x: Float, y: Float): Int {
                            if (x < 0 || x > size.width || y < 0 || y > size.height) return -1
                            val c = (x / (size.width / COLS)).toInt()
                            val r = (y / (size.height / rows)).toInt()
                            return (r * COLS + c).takeIf { c in 0 until COLS && r in 0 until rows && it < cells } ?: -1
                        }
                        cell = at(down.position.x, down.position.y)
                        // The down event is consumed only when it lands on a block. Block i means i + 1 pages read.
                        if (cell >= 0) { onRead(cell + 1); down.consume() }
                        // Follows the first pointer until it lifts. onRead fires only on entering
                        // a new valid block, so dragging back lowers the count, and leaving the
                        // grid keeps the last value.
                        while (true) {
                            val ev = awaitPointerEvent()
                            val ch = ev.changes.firstOrNull() ?: break
                            if (!ch.pressed) break
                            at(ch.position.x, ch.position.y).let { t ->
                                if (t >= 0 && t != cell) { cell = t; onRead(t + 1) }
                            }
                            // Only moved changes are consumed, so other handlers see the drag as
                            // taken.
                            if (ch.positionChanged()) ch.consume()
                        }
                    }
                },
        ) {
            // gap is subtracted from each cell's size, which leaves the spacing at the right and
            // bottom of every cell.
            val gap = 4.dp.toPx()
            val cw = size.width / COLS
            val ch = size.height / rows
            val corner = CornerRadius(5.dp.toPx())
            for (i in 0 until cells) {
                val x = (i % COLS) * cw
                val y = (i / COLS) * ch
                // Blocks below read are drawn as read, so a count of 3 fills indices 0 to 2.
                val done = i < read
                // Read blocks are drawn slightly smaller, centred in their cell
                val scale = if (done) 0.94f else 1f
                val w = cw - gap
                val h = ch - gap
                val sw = w * scale
                val sh = h * scale
                // The shrink is split evenly: a 26 px block scaled to 24.44 px shifts by 0.78 px
                // on each side.
                val off = Offset(x + (w - sw) / 2, y + (h - sh) / 2)
                val sz = Size(sw, sh)
                drawRoundRect(if (done) C.ink else C.box2, off, sz, corner)
                // Only unread blocks get the outline.
                if (!done) drawRoundRect(C.line, off, sz, corner, style = Stroke(1.dp.toPx()))
            }
        }
    }
}

/** Dialog for typing the page you are on now; only a page after the current one and up to the total is accepted. */
@Composable
private fun TypePage(current: Int, total: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    var text by remember { mutableStateOf("") }
    // The input keeps digits only and at most five of them, so the value always fits in an Int;
    // empty text gives null.
    val n = text.toIntOrNull()
    // With current 120 and total 300, entries from 121 to 300 pass, while 120 or 301 fail.
    val ok = n != null && n > current && n <= total
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(C.box)
                .border(1.dp, C.line, RoundedCornerShape(22.dp))
                .padding(22.dp),
        ) {
            Text("I'm on page", style = T.h2)
            Text("You were on page $current of $total.", style = T.small)
            Spacer(Modifier.height(16.dp))
            BasicTextField(
                value = text,
                onValueChange = { v -> text = v.filter(Char::isDigit).take(5) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = T.fig.copy(fontSize = 40.sp),
                cursorBrush = SolidColor(C.ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                decorationBox = {
                    Box {
                        // The current page shows as a muted placeholder while the field is empty.
                        if (text.isEmpty()) Text("$current", style = T.fig.copy(fontSize = 40.sp, color = C.mute))
                        it()
                    }
                },
            )
            Spacer(Modifier.height(6.dp))
            // A single space keeps the line's height while the entry is invalid; a valid entry of
            // 150 shows 30 pages.
            Text(if (ok) "${n!! - current} pages" else " ", style = T.sub)
            Spacer(Modifier.height(18.dp))
            // n!! is read only when the pill is clicked, and the pill is passed enabled = ok,
            // which holds only when n is non-null.
            Pill("Save", { onSave(n!!) }, Modifier.fillMaxWidth(), enabled = ok)
        }
    }
}
