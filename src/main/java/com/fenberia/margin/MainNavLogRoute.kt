/*
 * Shows the log screen for one book, parsing the book id from the entry's "id" argument and
 * popping back when done.
 */
package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.LogScreen

internal class MainNavLogRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both !! calls and toLong throw if the argument is absent or not a number, so the "log/"
        // path must carry a numeric id.
        LogScreen(bookId = entry.arguments!!.getString("id")!!.toLong(), onDone = { nav.popBackStack() })
    }
}
