/*
 * Draws one library row: the book at index, its pages for today, then a hairline divider.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Session

/** A book row with today's pages, hairline-divided. */
@Composable
private fun LazyItemScope.LibraryBookItem(
    books: List<Book>,
    index: Int,
    onBook: (Long) -> Unit,
    sessions: State<List<Session>>,
    today: Long,
) {
    val b = books[index]
    // Adds up pages from this book's sessions on today; sessions of 12 and 8 give 20, and none
    // gives 0.
    val pages = sessions.value
        .filter { it.bookId == b.id && it.day == today }
        .sumOf { it.pages }
    // Keyed on onBook and b, so the action is rebuilt only when one of them changes.
    val open = remember(
        onBook,
        b,
    ) { BookOpenAction(onBook, b) }
    BookRow(b, pages, onClick = open)
    Hairline()
}
