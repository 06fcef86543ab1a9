/*
 * Wires the add-friend screen to navigation: invoke turns the NavHostController into back and
 * open-profile callbacks for AddFriendScreen, ignoring its scope and entry arguments.
 */
package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenberia.margin.ui.AddFriendScreen

class AddFriendRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, so the same lambdas survive recompositions until the controller changes.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // The friend ID goes into the route string unescaped.
        val onOpenProfile = remember(nav) { { friendId: String -> nav.navigate("profile/$friendId"); Unit } }
        AddFriendScreen(onBack, onOpenProfile)
    }
}
