package com.fenberia.margin.data

/**
 * One reading session: a stretch of pages read in one go (from
 * [fromPage] to [toPage]), stamped with the day it happened.
 */
data class Session(
    val id: Long = 0,
    val uid: String = newUid(),
    val bookId: Long,
    val bookUid: String,
    val fromPage: Int,   // progress before
    val toPage: Int,     // progress after
    val day: Long,       // day it happened
    val at: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val deleted: Boolean = false,
) {
    /**
     * Negative spans count as zero: 40 to 25 gives 0 pages, 10 to 25 gives 15.
     */
    val pages: Int get() = (toPage - fromPage).coerceAtLeast(0)
}
