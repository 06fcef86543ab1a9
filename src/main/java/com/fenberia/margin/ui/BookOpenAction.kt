/*
 * Turns a book into a click action that passes its id to onBook.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.data.Book

internal class BookOpenAction(
    private val onBook: (Long) -> Unit,
    private val book: Book,
) : () -> Unit {
    override fun invoke() = onBook(book.id)
}
