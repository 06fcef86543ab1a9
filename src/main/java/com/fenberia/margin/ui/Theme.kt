/*
 * Sets up the app's two font families and a dark-only Material theme whose colours come from C.
 */
package com.fenberia.margin.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.fenberia.margin.R

/**
 * Each Inter weight maps to its own font file, so Normal, Medium, SemiBold and Bold text each use
 * a matching face.
 */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Only a Normal weight is registered, so heavier Serif weights have no dedicated file.
 */
val Serif = FontFamily(
    Font(R.font.merriweather, FontWeight.Normal),
)

/**
 * Colour roles not set here keep darkColorScheme's defaults.
 */
@Composable
fun MarginTheme(content: @Composable () -> Unit) {
    // Dark scheme only; background and surface share C.bg, so surfaces blend into the page.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = C.ink,
            onPrimary = C.bg,
            background = C.bg,
            surface = C.bg,
        ),
        content = content,
    )
}
