package com.fenberia.margin.data

data class Book(
    val id: Long = 0,
    val uid: String = newUid(),
    val title: String,
    val author: String,
    val pages: Int,
    val coverUrl: String?,
    val shelf: Shelf,
    val page: Int = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val startedDay: Long? = null,
    val finishedDay: Long? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val deleted: Boolean = false,
) {
    /**
     * Zero when pages isn't positive; page 150 of 300 gives 0.5, pages past the end clamp to 1.
     */
    val progress: Float get() = if (pages > 0) (page.toFloat() / pages).coerceIn(0f, 1f) else 0f
}
