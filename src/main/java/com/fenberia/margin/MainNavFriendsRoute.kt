package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.FriendsScreen

internal class MainNavFriendsRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The friend ID goes directly into the "profile/" path. The profile route reads it
        // back as its "id" argument.
        FriendsScreen(
            onProfile = { friendId -> nav.navigate("profile/$friendId") },
            onAdd = { nav.navigate("addfriend") },
        )
    }
}
