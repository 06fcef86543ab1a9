package com.fenberia.margin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberia.margin.data.Person

// ───────────────────────── Sosyal: Telegram / Instagram ─────────────────────
@Composable
fun Socials(p: Person) {
    val ctx = LocalContext.current
    // With neither handle set, nothing is emitted, not even an empty Row.
    if (p.telegram == null && p.instagram == null) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip appears only for a non-null handle, used unchanged in the label and link.
        p.telegram?.let { h -> Chip("Telegram  @$h") { openLink(ctx, "https://t.me/$h") } }
        p.instagram?.let { h -> Chip("Instagram  @$h") { openLink(ctx, "https://instagram.com/$h") } }
    }
}

@Composable
fun Chip(text: String, onClick: () -> Unit) {
    // Radius 17dp is half the 34dp height, so the chip ends are full semicircles.
    val shape = RoundedCornerShape(17.dp)
    // Clip precedes clickable so the press ripple stays inside the rounded shape.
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
