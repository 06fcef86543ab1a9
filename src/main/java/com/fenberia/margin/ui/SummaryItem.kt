/*
 * Shows the summary text in the small style for the list layout.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The summary line in the list layout. */
@Composable
private fun LazyItemScope.SummaryItem(summary: String) {
    // Pads 24 dp on every side, which GridSummaryItem does not do.
    Text(
        summary,
        style = T.small,
        modifier = Modifier.padding(24.dp),
    )
}
