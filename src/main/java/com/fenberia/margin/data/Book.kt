package com.fenberia.margin.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A book on a shelf. It is waiting to be sent while syncedAt < updatedAt; a row built with
 * dirty = false counts as sent.
 */
@Entity(tableName = "books", indices = [Index(value = ["uid"], unique = true)])
data class Book(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uid: String = newUid(),
    val title: String,
    val author: String,
    val pages: Int,
    val coverUrl: String?,
    val shelf: Shelf,
    val page: Int = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val startedDay: Long? = null,
    @ColumnInfo(name = "finished") val finishedDay: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val deleted: Boolean = false,
    val syncedAt: Long = if (dirty) 0 else updatedAt,
) {
    /**
     * Zero when pages isn't positive; page 150 of 300 gives 0.5, pages past the end clamp to 1.
     */
    val progress: Float get() = if (pages > 0) (page.toFloat() / pages).coerceIn(0f, 1f) else 0f
}
