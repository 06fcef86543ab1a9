package com.fenberia.margin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A tab glyph with its idle and active images. */
class TabIcon(val idle: ImageVector, val active: ImageVector)
