/*
 * Shows the add-book screen as a destination and, once it reports completion, returns to the
 * previous back stack entry.
 */
package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.AddBookScreen

internal class MainNavAddBookRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Finishing pops this entry rather than navigating forward, so the screen that opened it
        // reappears.
        AddBookScreen(onDone = { nav.popBackStack() })
    }
}
