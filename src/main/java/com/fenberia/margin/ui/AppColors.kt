package com.fenberia.margin.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours are ARGB, and every one has alpha 0xFF, so all are fully opaque.
 */
object C {
    val Bg = Color(0xFF0A0A0B)
    val Box = Color(0xFF151310)
    val Box2 = Color(0xFF1E1B16)
    val Line = Color(0xFF29251F)
    val Ink = Color(0xFFF4F4F5)
    val Sub = Color(0xFFA1A1AA)
    val Mute = Color(0xFF6B6B73)
    val Track = Color(0xFF25211B)
    val Other = Color(0xFF8E887E)
    val Today = Color(0xFF6E695F)
    val Column = Color(0xFF3E3931)

    val Base = Color(0xFF3A352D)
    val FillOther = Color(0xFF27221B)
    val FillEdge = Color(0xFF5A5246)
    val FillRead = Color(0xFF2A251E)
    val FillToday = Color(0xFF4A4337)
}
