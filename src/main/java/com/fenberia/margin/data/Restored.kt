/*
 * Serializable result holding a Person plus book and log lists, where absent lists decode as
 * empty.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
internal data class Restored(
    val me: Person,
    val books: List<BookDto> = emptyList(),
    val logs: List<LogDto> = emptyList(),
)
