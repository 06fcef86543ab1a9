/*
 * A file-private click action that calls onBook with the stored book's id.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.data.Book

private class BookOpenGridAction(
    private val onBook: (Long) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() = onBook(book.id)
}
