/*
 * Saves a new book through the app's repository using the current form state values, then calls
 * onAdded once the add call returns.
 */
package com.fenberia.margin.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenberia.margin.MarginApp

internal suspend fun addBook(
    app: MarginApp, p: Int?, d: Draft, onAdded: () -> Unit,
    title: MutableState<String>, author: MutableState<String>, shelf: MutableIntState,
    page: MutableState<String>, photo: MutableState<ByteArray?>,
) {
    // p must be non-null or !! throws before saving; blank or non-numeric page text is stored as
    // 0.
    app.repo.add(
        title.value, author.value, p!!, d.cover,
        shelves[shelf.intValue], page.value.toIntOrNull() ?: 0, photo.value,
    )
    onAdded()
}
