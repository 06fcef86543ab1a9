/*
 * Shows one book's screen, reading its numeric id from the back stack entry. Back pops the entry,
 * and logging opens the "log/" route for that id.
 */
package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.BookScreen

internal class MainNavBookRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        BookScreen(
            id = entry.arguments!!.getString("id")!!.toLong(),
            onBack = { nav.popBackStack() },
            onLog = { id -> nav.navigate("log/$id") },
        )
    }
}
