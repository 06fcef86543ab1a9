/*
 * Lays out one ranked entry inside a caller's Row: rank, avatar, name, then page total. The caller
 * supplies both colors and the row height, which only picks the avatar size.
 */
package com.fenberia.margin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.LeaderRowContent(rank: Int, name: String, me: Boolean, height: Dp, avatar: String?, pages: Int, nameColor: Color, subColor: Color) {
    Text("$rank", modifier = Modifier.width(22.dp), style = T.text.copy(color = subColor, fontWeight = FontWeight.Medium))
    // The initial is the first character uppercased, empty for an empty name; a row under 60dp,
    // such as 56dp, gets a 30dp avatar, others 34dp.
    Avatar(name.take(1).uppercase(), me, if (height < 60.dp) 30.dp else 34.dp, avatar)
    Spacer(Modifier.width(12.dp))
    // The weighted name takes the spare width, so the figures stay at the end and long names end
    // in an ellipsis.
    Text(if (me) "You" else name, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1, style = T.body.copy(color = nameColor))
    Text(fmt(pages), style = T.figSm.copy(color = nameColor, fontSize = 18.sp))
    Text(" pages", style = T.small.copy(color = subColor))
}
