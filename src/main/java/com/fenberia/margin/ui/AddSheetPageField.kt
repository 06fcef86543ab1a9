package com.fenberia.margin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Keeps only digits, at most five of them.
@Composable
fun AddSheetPageField(page: MutableState<String>) =
    Field(page.value, { page.value = it.filter { c -> c.isDigit() }.take(5) }, "0", T.body, true)
