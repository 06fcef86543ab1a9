/*
 * Builds the app's vector icons once, as fields of one object. Tab icons come in idle and active
 * pairs from tabIcon, and the other icons are single-colour strokes from line. Both go through
 * icon, which folds each path string, with optional fill and stroke colours, into one 24 by 24
 * ImageVector. Every path shares a 1.7 stroke width with round caps and joins.
 */
package com.fenberia.margin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object Ic {
    /**
     * In the active form, the cut path is stroked in C.bg over the filled shape, so it shows as a
     * gap; in the idle form it is just another C.sub outline.
     */
    val today = tabIcon(
        Shape("M12 6.6C10 5.1 7.2 4.6 3.5 5.1v13.2c3.7-.5 6.5 0 8.5 1.5 2-1.5 4.8-2 8.5-1.5V5.1c-3.7-.5-6.5 0-8.5 1.5z", fill = true),
        Shape("M12 6.8v12.8", cut = true),
    )
    val library = tabIcon(
        Shape("M4 4.5h3.6v15H4z", fill = true),
        Shape("M9.4 4.5H13v15H9.4z", fill = true),
        Shape("M14.7 5.9l3.5-.9 3.8 14.4-3.5.9z", fill = true),
    )
    val stats = tabIcon(
        Shape("M3.8 13.5h3.4v6.3H3.8z", fill = true),
        Shape("M10.3 8.5h3.4v11.3h-3.4z", fill = true),
        Shape("M16.8 4.2h3.4v15.6h-3.4z", fill = true),
    )
    val friends = tabIcon(
        Shape("M9 4.2a3.4 3.4 0 1 1 0 6.8a3.4 3.4 0 1 1 0-6.8z", fill = true),
        Shape("M2.8 19.6c.5-3.6 3-5.7 6.2-5.7s5.7 2.1 6.2 5.7z", fill = true),
        Shape("M17.2 5.6a2.7 2.7 0 1 1 0 5.4a2.7 2.7 0 1 1 0-5.4z", fill = true),
        Shape("M16.9 13.3c2.6.2 4.3 2.1 4.7 5.1h-4z", fill = true),
    )

    val back = line("M15 5l-7 7 7 7")
    val prev = line("M14.5 6.5L9 12l5.5 5.5")
    val next = line("M9.5 6.5L15 12l-5.5 5.5")
    val down = line("M7 10l5 5 5-5")
    /**
     * Each string becomes its own path in the same vector: here, the circle and the diagonal
     * stroke.
     */
    val search = line(
        "M10.8 4.5a6.3 6.3 0 1 1 0 12.6a6.3 6.3 0 1 1 0-12.6z",
        "M19.5 19.5l-4.2-4.2",
    )
    val plus = line("M12 5.5v13", "M5.5 12h13")
    val copy = line("M9 9h9.5v10.5H9z", "M5.5 15V5.5H15")
    val camera = line(
        "M4 8.5h3l1.6-2.3h6.8L17 8.5h3v10H4z",
        "M12 10.5a3.2 3.2 0 1 1 0 6.4a3.2 3.2 0 1 1 0-6.4z",
    )
    val phone = line("M8 3.5h8v17H8z", "M11 17.5h2")
    val check = line("M5.5 12.5l4.2 4.2L18.5 8")
}

/**
 * Each Triple is path data, fill and stroke. A null colour leaves that paint off, so a path can be
 * stroked only, or both filled and stroked.
 */
private fun icon(vararg paths: Triple<String, Color?, Color?>): ImageVector =
    paths.fold(ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)) { b, (d, fill, stroke) ->
        b.addPath(
            addPathNodes(d), fill = fill?.let { SolidColor(it) }, stroke = stroke?.let { SolidColor(it) },
            strokeLineWidth = 1.7f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
    }.build()

/** A tab glyph: outlined in the idle colour, or filled with its cut lines showing the background. */
fun tabIcon(vararg shapes: Shape) = TabIcon(
    idle = icon(*shapes.map { Triple(it.d, null, C.sub) }.toTypedArray()),
    active = icon(*shapes.map { if (it.cut) Triple(it.d, null, C.bg) else Triple(it.d, if (it.fill) C.ink else null, C.ink) }.toTypedArray()),
)

/** A line icon, drawn in black for Icon to tint. */
fun line(vararg d: String) = icon(*d.map { Triple(it, null, Color.Black) }.toTypedArray())
