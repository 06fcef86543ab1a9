/*
 * Holds the app palette as one object of fixed Compose colors that composables read directly.
 */
package com.fenberia.margin.ui

import androidx.compose.ui.graphics.Color

object C {
    val bg = Color(0xFF0A0A0B)
    val box = Color(0xFF151310)
    val box2 = Color(0xFF1E1B16)
    val line = Color(0xFF29251F)
    val ink = Color(0xFFF4F4F5)
    val sub = Color(0xFFA1A1AA)
    val mute = Color(0xFF6B6B73)
    val track = Color(0xFF25211B)
    val other = Color(0xFF8E887E)
    val today = Color(0xFF6E695F)
    val column = Color(0xFF3E3931)

    /**
     * This second group holds fill shades, kept apart from the surface and text tones above.
     */
    val base = Color(0xFF3A352D)
    val fillOther = Color(0xFF27221B)
    val fillEdge = Color(0xFF5A5246)
    val fillRead = Color(0xFF2A251E)
    val fillToday = Color(0xFF4A4337)
}
