package com.fenberia.margin.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The summary line in the grid layout. */
@Composable
private fun LazyGridItemScope.GridSummaryItem(summary: String) {
    // No padding here, unlike the list layout's 24dp summary.
    Text(summary, style = T.small)
}
