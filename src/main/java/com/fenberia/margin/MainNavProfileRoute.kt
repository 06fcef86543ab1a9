package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.ProfileScreen

internal class MainNavProfileRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The friend ID arrives in the "id" argument and is kept as a string. A missing argument
        // throws.
        ProfileScreen(friendId = entry.arguments!!.getString("id")!!, onBack = { nav.popBackStack() })
    }
}
