/*
 * Shared building blocks for the app's screens: text styles, an easing curve, a number formatter,
 * buttons, headers, cards, book covers, leaderboard rows, figures, tabs, a period stepper and a
 * bar chart. Most pieces take colours from C and styles from T, so a look changed there carries
 * through every screen. FillRow is the base of LeaderRow, and Cover and MadeBook are the two faces
 * BookCell picks between. The pieces keep no state; callers pass values and callbacks in, and taps
 * go straight back out through those callbacks.
 */
package com.fenberia.margin.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Shelf
import com.fenberia.margin.margin
import java.io.File
import java.text.NumberFormat
import java.time.LocalDate

/** The app's text styles. */
object T {
    /**
     * Serif is used only for this style; every other style here is set in Inter.
     */
    val logo = TextStyle(fontFamily = Serif, fontSize = 24.sp, color = C.ink)
    val title = TextStyle(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 30.sp, color = C.ink)
    val h2 = TextStyle(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, color = C.ink)
    val section = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 15.sp, color = C.ink)
    val body = TextStyle(fontFamily = Inter, fontSize = 16.sp, lineHeight = 22.sp, color = C.ink)
    val text = TextStyle(fontFamily = Inter, fontSize = 15.sp, color = C.ink)
    val label = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 14.sp, color = C.ink)
    val sub = TextStyle(fontFamily = Inter, fontSize = 15.sp, lineHeight = 21.sp, color = C.sub)
    val small = TextStyle(fontFamily = Inter, fontSize = 13.sp, lineHeight = 18.sp, color = C.sub)
    val tiny = TextStyle(fontFamily = Inter, fontSize = 11.sp, color = C.mute)
    val caps = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 1.5.sp, color = C.sub)
    val fig = TextStyle(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 30.sp, color = C.ink)
    val figSm = TextStyle(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, color = C.ink)
}

/**
 * The control points (0.2, 0) and (0, 1) make the curve climb steeply after a short start and then
 * approach its end value slowly.
 */
val ease: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * Groups digits by the device's default locale, so 12345 reads "12,345" in an English locale and
 * comes out with other separators elsewhere.
 */
fun fmt(n: Int): String = NumberFormat.getIntegerInstance().format(n)

/**
 * A shorter form of clickable that keeps its default ripple and click semantics.
 */
fun Modifier.tap(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

@Composable
fun Hairline() {
    // A full-width rule one dp thick.
    Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
}

/** A rounded button: solid by default, outlined when [ghost], tighter when [small]. */
@Composable
fun Pill(
    label: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, ghost: Boolean = false, small: Boolean = false,
) {
    // A corner size of 50 percent rounds both ends fully, so the button is a stadium shape at any
    // height.
    val shape = RoundedCornerShape(50)
    // Text colour when enabled: a ghost button is outlined with no fill, so its label takes C.ink;
    // a solid button is filled with C.ink, so its label takes C.bg.
    val color = if (ghost) C.ink else C.bg
    // The order of modifiers matters: clip comes first so the fill and the ripple stay inside the
    // rounded shape, and padding comes last so the whole padded area takes taps.
    Box(
        modifier
            .clip(shape)
            .then(if (ghost) Modifier.border(1.dp, if (enabled) C.sub else C.line, shape) else Modifier.background(if (enabled) C.ink else C.line))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (small) 14.dp else 20.dp, vertical = if (small) 8.dp else 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button uses C.mute for its label in both variants; small also lowers the font
        // from 15sp to 13sp.
        Text(label, style = T.label.copy(color = if (enabled) color else C.mute, fontSize = if (small) 13.sp else 15.sp))
    }
}

/**
 * A section header with an optional subtitle and an optional link text on the right, which is only
 * tappable when onSee is also given.
 */
@Composable
fun Section(heading: String, sub: String? = null, see: String? = null, onSee: (() -> Unit)? = null) {
    // Bottom alignment lines the right-hand text up with the last line of the heading block,
    // whether or not a subtitle is shown.
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            Text(heading, style = T.section)
            sub?.let { Text(it, style = T.small) }
        }
        see?.let { Text(it, style = T.small, modifier = onSee?.let { Modifier.tap(it) } ?: Modifier) }
    }
}

@Composable
fun BackBar(title: String? = null, onBack: () -> Unit, trailing: @Composable RowScope.() -> Unit = {}) {
    // The start inset is 12dp rather than 24dp because the back icon carries 8dp of padding inside
    // its 40dp box, which brings its drawn edge to about 20dp.
    Row(Modifier.fillMaxWidth().height(52.dp).padding(start = 12.dp, end = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        // tap comes before padding, so the full 40dp box takes taps while the icon is drawn 8dp
        // inside it.
        Icon(Ic.back, "Back", Modifier.size(40.dp).tap(onBack).padding(8.dp), tint = C.ink)
        // With no title, an empty text still takes the weight, which keeps trailing content pinned
        // to the right end.
        Text(title ?: "", style = T.body, modifier = Modifier.weight(1f))
        trailing()
    }
}

@Composable
fun ErrorLine(text: String) {
    // Indented to match the 24dp side margin used by Section and the other rows.
    Text(text, style = T.small, modifier = Modifier.padding(horizontal = 24.dp, vertical = 14.dp))
}

/** A card for grouped content, such as the hidden key. */
@Composable
fun BoxCard(content: @Composable ColumnScope.() -> Unit) {
    // The minimum height of 150dp keeps short content in a card of fixed size; the border is drawn
    // after the clip so it follows the same rounded shape.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 150.dp).clip(RoundedCornerShape(18.dp)).background(C.box)
            .border(1.dp, C.line, RoundedCornerShape(18.dp)).padding(18.dp),
        content = content,
    )
}

/**
 * A row whose background fills from the left, one segment per (fraction, colour), with an [edge]
 * line where the fill ends. The content gets its text colours; over a light fill it is drawn again
 * in dark colours inside the filled part, so it stays readable.
 */
@Composable
fun FillRow(
    fills: List<Pair<Float, Color>>, modifier: Modifier = Modifier, height: Dp = 72.dp,
    edge: Color? = null, base: Color = C.bg, content: @Composable RowScope.(Color, Color) -> Unit,
) {
    // Fraction covered by all segments together, clamped to 0..1; for example fills of 0.3 and 0.9
    // sum to 1.2 and give 1. This is the width the second, dark copy of the content is clipped to.
    val filled = fills.sumOf { it.first.toDouble() }.toFloat().coerceIn(0f, 1f)
    // The second layer is only needed when a segment that actually shows has a luminance above
    // 0.5, since the first layer's text colours would be hard to read on it.
    val light = fills.any { it.first > 0f && it.second.luminance() > 0.5f }
    Box(
        modifier.fillMaxWidth().height(height).background(base).drawBehind {
            // x is where the next segment starts. Each width is clamped to the space left, so
            // segments that sum past 1 are cut at the right edge. For example, on a row 300px wide
            // with fills 0.5 and 0.7, the first is 150 and the second is min(210, 150) = 150.
            var x = 0f
            fills.forEach { (f, c) ->
                val w = (size.width * f).coerceIn(0f, size.width - x)
                drawRect(c, Offset(x, 0f), Size(w, size.height)); x += w
            }
            // The edge line sits where the last segment ends and is only drawn when something was
            // filled.
            if (edge != null && x > 0f) drawLine(edge, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
        },
    ) {
        // Base layer: the content laid out across the full row in the normal text colours.
        Row(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) { content(C.ink, C.sub) }
        // Overlay: the same content in the light pair of colours, clipped to the filled width from
        // the left. clearAndSetSemantics drops this copy from accessibility and test lookups, so
        // each text is found only once.
        if (light) Row(
            Modifier.fillMaxSize().clearAndSetSemantics {}
                .drawWithContent { clipRect(right = size.width * filled) { this@drawWithContent.drawContent() } }
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content(C.bg, C.box2) }
    }
}

/** A book cover from a URL, a local file or a server path, with the title under it until it loads. */
@Composable
fun Cover(url: String?, title: String, modifier: Modifier = Modifier) {
    // The social object from the app context; it turns a server path into an image URL.
    val social = LocalContext.current.margin.social
    val shape = RoundedCornerShape(3.dp)
    // The title text is laid out first, so the image covers it once it loads. It stays visible
    // while loading, when the load fails, or when url is null.
    Box(modifier.clip(shape).background(C.box2).border(1.dp, C.line, shape), contentAlignment = Alignment.Center) {
        Text(title, style = T.tiny, maxLines = 3, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, modifier = Modifier.padding(4.dp))
        if (url != null) AsyncImage(
            model = when {
                url.startsWith("file://") -> File(url.removePrefix("file://"))
                url.startsWith("/") && File(url).exists() -> File(url)
                else -> social.avatarUrl(url)
            },
            contentDescription = title, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop,
        )
    }
}

/** The edition a finished book gets: its title, author and when it was finished, set in type. */
@Composable
fun MadeBook(title: String, author: String, caption: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(3.dp)
    // The fixed 2:3 ratio matches the cover size used in BookCell. The weighted Spacer pushes the
    // author and the caption to the bottom, however short the title is.
    Column(modifier.aspectRatio(2f / 3f).clip(shape).background(C.box2).border(1.dp, C.line, shape).padding(10.dp)) {
        Text(title, style = T.logo.copy(fontSize = 15.sp, lineHeight = 19.sp), maxLines = 4, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.weight(1f))
        Text(author, style = T.tiny.copy(color = C.sub), maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(caption, style = T.tiny)
    }
}

/** A book in a shelf grid; finished books show their made edition. */
@Composable
fun BookCell(b: Book, onClick: () -> Unit, caption: String?) {
    Column(Modifier.tap(onClick)) {
        if (b.shelf == Shelf.FINISHED) {
            // finishedDay counts days since the epoch. When it is null the date is null and the
            // caption is empty.
            val date = b.finishedDay?.let { LocalDate.ofEpochDay(it) }
            // The caption is Period.month's text for the date followed by the year.
            MadeBook(b.title, b.author, date?.let { "${Period.month(it)} ${it.year}" } ?: "", Modifier.fillMaxWidth())
        } else Cover(b.coverUrl, b.title, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
        Spacer(Modifier.height(6.dp))
        Text(b.title, style = T.small.copy(color = C.ink), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // With no caption the cell ends at the title, so cells in a grid can differ in height.
        caption?.let { Text(it, style = T.tiny, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** One place on a board: the bar shows [value] against the board's [max]. */
@Composable
fun LeaderRow(
    rank: Int, name: String, value: Int, max: Int, me: Boolean, avatarUrl: String?,
    onClick: (() -> Unit)? = null, height: Dp = 64.dp,
) {
    // The bar's fraction is value / max, for example 30 of 40 gives 0.75; a max of 0 gives an
    // empty bar rather than a division by zero, and a value above max is cut at the edge by
    // FillRow. The row only takes taps when onClick is given.
    FillRow(
        listOf((if (max > 0) value.toFloat() / max else 0f) to (if (me) C.fillToday else C.fillOther)),
        modifier = onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier,
        height = height,
    ) { ink, sub -> LeaderRowContent(rank, name, me, height, avatarUrl, value, ink, sub) }
}

@Composable
fun Figure(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller's modifier, usually a weight from FigurePair, sizes the whole figure.
    Column(modifier) {
        Text(value, style = T.fig)
        Text(label, style = T.small)
    }
}

@Composable
fun FigurePair(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        left(Modifier.weight(1f))
        right(Modifier.weight(1f))
    }
}

@Composable
fun ThinTabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        labels.forEachIndexed { i, label ->
            Column(Modifier.weight(1f).tap { onSelect(i) }, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, style = T.label.copy(color = if (i == selected) C.ink else C.sub), modifier = Modifier.padding(vertical = 10.dp))
                // The underline marks the selection twice: 2dp in C.ink for the selected tab, and
                // 1dp in C.line for the rest.
                Box(Modifier.fillMaxWidth().height(if (i == selected) 2.dp else 1.dp).background(if (i == selected) C.ink else C.line))
            }
        }
    }
}

@Composable
fun PeriodStepper(label: String, canForward: Boolean, onBack: () -> Unit, onForward: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Stepping back is always allowed; only the forward arrow can be disabled.
        Icon(Ic.prev, "Earlier", Modifier.size(40.dp).tap(onBack).padding(8.dp), tint = C.ink)
        Text(label, style = T.body, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        // When canForward is false the arrow keeps its place but has no click handler and is
        // tinted C.line.
        Icon(
            Ic.next, "Later", Modifier.size(40.dp).then(if (canForward) Modifier.tap(onForward) else Modifier).padding(8.dp),
            tint = if (canForward) C.ink else C.line,
        )
    }
}

/** A bar chart: one column per value, [highlight] marks the current one, optional letters below. */
@Composable
fun Columns(
    values: List<Int>, tall: Dp = 120.dp, highlight: Int = -1, labels: List<String> = emptyList(),
    gap: Dp = 4.dp, color: Color = C.column,
) {
    // The scale's top is the largest value, but at least 1, and an empty list also gives 1, so the
    // division below never divides by zero.
    val top = values.maxOrNull()?.coerceAtLeast(1) ?: 1
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        Row(Modifier.fillMaxWidth().height(tall), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Bottom) {
            values.forEachIndexed { i, v ->
                Box(
                    Modifier.weight(1f).fillMaxHeight((v.toFloat() / top).coerceIn(0.02f, 1f))
                        .background(if (i == highlight) C.today else if (v > 0) color else C.track),
                )
            }
        }
        // Labels use the same weight and gap as the columns, so each one sits under its column
        // when the counts match.
        if (labels.isNotEmpty()) Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(gap)) {
            labels.forEach { Text(it, style = T.tiny, textAlign = TextAlign.Center, modifier = Modifier.weight(1f)) }
        }
    }
}
