package com.fenberia.margin.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberia.margin.data.Identity
import com.fenberia.margin.getMargin

// Empty state shown when the user has no friends yet: shows their own Friend ID
// with actions to share it or add someone else's.
@Composable
private fun NoFriends(onAddTheirs: () -> Unit) {
    val ctx = LocalContext.current
    // A missing Friend ID falls back to an empty string, so the screen and the share action still
    // render instead of handling null further down.
    val myId = getMargin(ctx).identity.friendId ?: ""
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("No friends yet", style = T.body)
        Text("Send your Friend ID to people you read with, or add theirs.", style = T.small)
        Spacer(Modifier.height(18.dp))
        Text(Identity.prettyId(myId), style = T.fig.copy(fontSize = 30.sp, letterSpacing = 3.sp))
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Shares the same ID shown above, formatted by the same prettyId call.
            Pill("Share my ID", { shareId(ctx, myId) }, solid = true)
            Pill("Add theirs", onAddTheirs, solid = true, hilite = true)
        }
    }
}

fun shareId(ctx: android.content.Context, fid: String) {
    // Wrapping the send in a chooser makes the system show the app picker each time; the null
    // title leaves its default heading. Unlike openLink, a failure to start the activity is not
    // caught here.
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                Intent.EXTRA_TEXT,
                "Add me on Margin. My Friend ID is ${Identity.prettyId(fid)}",
            ),
            null,
        ),
    )
}

// Failures (e.g. no app able to open the link) are ignored.
fun openLink(ctx: android.content.Context, url: String) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
