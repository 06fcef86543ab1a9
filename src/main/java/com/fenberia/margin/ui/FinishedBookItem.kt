/*
 * Shows one finished book from the list as a 112dp-wide MadeBook card whose label gives the month
 * and year it was finished.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fenberia.margin.data.Book
import com.fenberia.margin.data.Period

import java.time.LocalDate

@Composable
fun LazyItemScope.FinishedBookItem(finished: List<Book>, index: Int) {
    val b = finished[index]
    // finishedDay counts days since 1970-01-01; a null day leaves date null, so the label below is
    // empty.
    val date = b.finishedDay?.let { LocalDate.ofEpochDay(it) }
    MadeBook(
        b.title,
        b.author,
        date?.let { "${Period.month(it)} ${it.year}" } ?: "",
        Modifier.width(112.dp)
    )
}
