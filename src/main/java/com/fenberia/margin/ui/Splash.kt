/*
 * Plays a one-shot splash timeline in which five Animatable progress values run from 0 to 1, each
 * driving one part of the drawing or text, and then calls onDone. A single LaunchedEffect
 * sequences them. The book opening finishes first, then the later stages start staggered and
 * overlap. The Canvas and the two graphicsLayer blocks read these values on each frame, so they
 * redraw as the animations advance.
 */
package com.fenberia.margin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

// Margin · Splash animation: the book opens, lines are written, the ribbon drops, then the name appears.
@Composable
fun Splash(onDone: () -> Unit) {
    // Each value is remembered, so recomposition keeps its current progress instead of resetting
    // it to 0.
    val open = remember { Animatable(0f) }
    val lines = remember { Animatable(0f) }
    val ribbon = remember { Animatable(0f) }
    val name = remember { Animatable(0f) }
    val by = remember { Animatable(0f) }

    // Keyed on Unit, so the sequence runs once each time the splash enters composition.
    LaunchedEffect(Unit) {
        // coroutineScope waits for every async child, so onDone cannot fire while the lines,
        // ribbon or title are still animating.
        coroutineScope {
            // Suspends for the full 700 ms, so no other stage starts before the book is open.
            open.animateTo(1f, tween(700, easing = ease))
            // Start times are 700 ms for lines, 950 for ribbon, 1150 for name and 1400 for the
            // byline, so the last stage ends at 1850 ms and onDone runs at about 2300 ms.
            async { lines.animateTo(1f, tween(650, easing = ease)) }
            delay(250)
            async { ribbon.animateTo(1f, tween(450, easing = ease)) }
            delay(200)
            async { name.animateTo(1f, tween(500, easing = ease)) }
            delay(250)
            by.animateTo(1f, tween(450, easing = ease))
        }
        delay(450)
        onDone()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Canvas(Modifier.size(120.dp, 84.dp)) {
                val w = size.width; val h = size.height; val mid = w / 2
                val pageW = size.width / 2 - 4.dp.toPx(); val r = 4.dp.toPx(); val sw = 1.6f.dp.toPx()
                // Both pages grow outward from the spine at mid as open progress rises.
                val pw = pageW * open.value
                drawRoundRect(C.ink, topLeft = Offset(mid - pw, 0f), size = Size(pw, h), cornerRadius = CornerRadius(r), style = Stroke(sw))
                drawRoundRect(C.ink, topLeft = Offset(mid, 0f), size = Size(pw, h), cornerRadius = CornerRadius(r), style = Stroke(sw))
                drawLine(C.ink, Offset(mid, 0f), Offset(mid, h), sw)
                val pad = 10.dp.toPx()
                // The canvas has two pages of four lines each, and the last line on each page is
                // 14 dp shorter.
                for (p in 0 until 2) for (i in 0 until 4) {
                    val y = 18.dp.toPx() + i * 14.dp.toPx(); val x0 = if (p == 0) mid - pageW + pad else mid + pad; val maxW = pageW - pad * 2 - (if (i == 3) 14.dp.toPx() else 0f)
                    // Each of the eight lines takes its own eighth of the progress, in order. At
                    // lines.value 0.5 the product is 4, so every left-page line is full and the
                    // first right-page line is still at 0.
                    val l = (lines.value * 8f - (p * 4 + i)).coerceIn(0f, 1f)
                    if (l > 0f) drawLine(C.sub, Offset(x0, y), Offset(x0 + maxW * l, y), 1.4f.dp.toPx())
                }
                if (ribbon.value > 0f) {
                    // The ribbon hangs near the right page's outer edge and lengthens to 30 dp.
                    // Its notch deepens with it, so it starts flat and reaches a 5 dp cut when
                    // fully dropped.
                    val x = mid + pageW - 22.dp.toPx(); val rw = 9.dp.toPx(); val th = 30.dp.toPx() * ribbon.value
                    clipRect(0f, -2f, w, h) {
                        val path = Path().apply { moveTo(x, -2f); lineTo(x + rw, -2f); lineTo(x + rw, th); lineTo(x + rw / 2, th - 5.dp.toPx() * ribbon.value); lineTo(x, th); close() }
                        drawPath(path, C.ink)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
            Text(
                "Margin",
                style = T.logo.copy(fontSize = 38.sp),
                modifier = Modifier.graphicsLayer { alpha = name.value; translationY = (1f - name.value) * 14.dp.toPx() }
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "by jordan",
                style = T.small.copy(fontSize = 14.sp),
                modifier = Modifier.graphicsLayer { alpha = by.value; translationY = (1f - by.value) * 8.dp.toPx() }
            )
        }
    }
}
