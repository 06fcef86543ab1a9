/*
 * Wires MeScreen into navigation: invoke gives it only a back callback that pops the
 * NavHostController's stack.
 */
package com.fenberia.margin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenberia.margin.ui.MeScreen

class MeRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        MeScreen(onBack)
    }
}
