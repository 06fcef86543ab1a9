/*
 * Serializable snapshot of one book: its shelf as plain text, reading progress, optional day
 * stamps and a deleted flag. Fields with defaults may be left out when decoding.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
data class BookDto(
    val uid: String,
    val title: String,
    val author: String = "",
    val pages: Int,
    val cover: String? = null,
    val shelf: String,
    val page: Int = 0,
    val addedAt: Long = 0,
    val startedDay: Long? = null,
    val finishedDay: Long? = null,
    val updatedAt: Long = 0,
    val deleted: Boolean = false,
)
