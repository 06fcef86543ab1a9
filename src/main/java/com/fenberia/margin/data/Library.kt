package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/** Serialized snapshot of the library: its books and reading logs. */
@Serializable
data class Library(
    val books: List<BookDto> = emptyList(),
    val logs: List<LogDto> = emptyList(),
)
