/*
 * Serializable record of one book's progress: current page out of total pages.
 */
package com.fenberia.margin.data

import kotlinx.serialization.Serializable

@Serializable
data class Reading(
    val title: String,
    val author: String = "",
    val cover: String? = null,
    val page: Int,
    val pages: Int,
)
