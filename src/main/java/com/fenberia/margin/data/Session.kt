package com.fenberia.margin.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One reading session: a stretch of pages read in one go (from
 * [fromPage] to [toPage]), stamped with the day it happened.
 */
@Entity(tableName = "sessions", indices = [Index(value = ["uid"], unique = true)])
data class Session(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uid: String = newUid(),
    val bookId: Long,
    val bookUid: String,
    val fromPage: Int,   // progress before
    val toPage: Int,     // progress after
    val day: Long,       // day it happened
    val at: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val deleted: Boolean = false,
    val updatedAt: Long = at,
    val syncedAt: Long = if (dirty) 0 else updatedAt,
) {
    /**
     * Negative spans count as zero: 40 to 25 gives 0 pages, 10 to 25 gives 15.
     */
    val pages: Int get() = (toPage - fromPage).coerceAtLeast(0)
}
