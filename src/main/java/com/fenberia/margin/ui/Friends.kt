package com.fenberia.margin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenberia.margin.data.Period
import com.fenberia.margin.data.Span
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

enum class BoardSort(val label: String) { RECENT("Recently read"), QUOTES("Most quotes") }

private val boardSpans = listOf(Span.DAY, Span.WEEK, Span.MONTH, Span.YEAR)
private val profileSpans = listOf(Span.WEEK, Span.MONTH, Span.YEAR)

/**
 * Uses the device's time zone, so one timestamp can fall on different dates on different devices.
 */
fun dateOf(epochSeconds: Long): LocalDate =
    Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()

fun monthYear(epochSeconds: Long): String = dateOf(epochSeconds).let { "${Period.month(it)} ${it.year}" }

fun fullDate(epochSeconds: Long): String = dateOf(epochSeconds).let { "${Period.month(it)} ${it.dayOfMonth}, ${it.year}" }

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

private val palette = listOf(Color(0xFF4A90E2), Color(0xFF7BAA7A), Color(0xFFC4956A), Color(0xFFA78BD4), Color(0xFFD49A6A))

/**
 * Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an index in
 * 0..4, and the same name always gets the same colour.
 */
private fun paletteFor(text: String): Color = palette[(text.hashCode() and Int.MAX_VALUE) % palette.size]

@Composable
private fun Avatar(name: String, avatarUrl: String?, size: Dp, modifier: Modifier = Modifier) {
    if (avatarUrl != null) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = name,
            modifier = modifier.size(size).clip(CircleShape).background(Elevated.copy(alpha = 0.6f)),
        )
    } else {
        Box(
            modifier
                .size(size)
                .clip(CircleShape)
                .background(paletteFor(name)),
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
 * A non-empty cover URL wins over the stored path. The stored file is used only if it still exists
 * on disk, and the result is null when neither source is usable.
 */
private fun sourceImageModel(coverUrl: String?, storedPath: String?): Any? {
    if (!coverUrl.isNullOrEmpty()) return coverUrl
    if (!storedPath.isNullOrEmpty()) {
        val file = File(storedPath)
        if (file.exists()) return file
    }
    return null
}
