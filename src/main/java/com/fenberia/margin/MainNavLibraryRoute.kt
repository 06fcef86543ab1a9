/*
 * Shows the library list and turns its actions into navigation: picking a book opens "book/<id>"
 * and the add action opens "add".
 */
package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.LibraryScreen

internal class MainNavLibraryRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LibraryScreen(
            onBook = { id -> nav.navigate("book/$id") },
            onAdd = { nav.navigate("add") },
        )
    }
}
