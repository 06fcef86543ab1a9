/*
 * Immutable five-field value with structural equality; pages, cover and year may be null.
 */
package com.fenberia.margin.ui

internal data class Draft(val title: String, val author: String, val pages: Int?, val cover: String?, val year: Int?)
