package com.fenberia.margin.ui

/** An icon path with fill and cut flags. */
class Shape(val d: String, val fill: Boolean = false, val cut: Boolean = false)
