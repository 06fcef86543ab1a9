package com.fenberia.margin.data

import kotlinx.serialization.Serializable

/**
 * Only constructor properties are serialized; initial and byDay are derived. byDay throws
 * NumberFormatException on first access if any days key isn't numeric.
 */
@Serializable
data class Person(
    val friendId: String,
    val name: String,

    val createdAt: Long = 0L,
    val avatar: String? = null,

    /** Social handles. */
    val telegram: String? = null,
    val instagram: String? = null,

    val reading: Reading? = null,
    /** Books they've finished. */
    val booksFinished: Int = 0,
    /** Total pages read. */
    val pagesTotal: Int = 0,
    /** Per-day counts, keyed by the day number written as a string. */
    val days: Map<String, Int> = emptyMap(),

    val since: Long? = null,

    val status: String? = null,

    val devices: List<DeviceSeen> = emptyList(),
) {
    /**
     * Blank or empty name gives "", not a placeholder letter.
     */
    val initial: String get() = name.trim().take(1).uppercase()

    /** [days] with its keys parsed as numbers. */
    val byDay: Map<Long, Int> by lazy { days.mapKeys { it.key.toLong() } }
}
