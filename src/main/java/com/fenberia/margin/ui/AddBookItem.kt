/*
 * Draws one tappable row of a lazy list of found books, with a cover, the title, an
 * author-and-year line and a page count, followed by a divider. Tapping the row writes that entry
 * into the shared picked state.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.fenberia.margin.data.Social

@Composable
fun LazyItemScope.AddBookItem(items: List<Social.Found>, index: Int, picked: MutableState<Social.Found?>) {
    // index must lie within items; the click lambda captures this entry.
    val it = items[index]
    // clickable comes before padding, so the padded margin is tappable too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { picked.value = it }
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cover(it.cover, it.title, Modifier.width(46.dp).height(69.dp))
        Spacer(Modifier.width(16.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f)
        ) {
            Text(it.title, style = T.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank authors and null years drop out, e.g. author "Ann", year 1999 gives "Ann,
            // 1999"; both missing gives an empty line.
            val who = listOfNotNull(it.author?.takeIf { a -> a.isNotBlank() }, it.year?.toString()).joinToString(", ")
            Text(who, style = T.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null page count shows the fallback text instead of a number.
            Text(
                it.pages?.let { p -> "${fmt(p)} pages" } ?: "Page count unknown",
                style = T.tiny
            )
        }
        Spacer(Modifier.width(12.dp))
        Icon(Ic.plus, "Add", tint = C.ink, modifier = Modifier.size(22.dp))
    }
    // The divider sits below the row, inside the same list item.
    Hairline()
}
