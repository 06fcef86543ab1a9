package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.fenberia.margin.ui.TodayScreen

internal class MainNavTodayRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Friends opens through nav.tab rather than navigate. The other callbacks push a route,
        // with a book id placed in the path.
        TodayScreen(
            onLog = { id -> nav.navigate("log/$id") },
            onBook = { id -> nav.navigate("book/$id") },
            onFriends = { nav.tab("friends") },
            onAdd = { nav.navigate("add") },
            onMe = { nav.navigate("me") },
            onAddFriend = { nav.navigate("addfriend") },
        )
    }
}
