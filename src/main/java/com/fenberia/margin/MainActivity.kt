/*
 * Hosts the app's Compose UI, in which the activity sets a themed root that moves through splash,
 * onboarding and the tabbed main screen. Root shows the splash until its callback clears a
 * saveable flag, then onboarding until the app identity reports ready, and only then Main. Main
 * starts sync and refresh work once, hosts a NavHost over every route, and shows the bottom bar
 * only while the current route is one of the four tab routes. Bar taps go through a shared
 * navigation helper that keeps one saved back stack per tab.
 */
package com.fenberia.margin

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenberia.margin.data.Repo
import com.fenberia.margin.data.SyncWorker
import com.fenberia.margin.ui.C
import com.fenberia.margin.ui.Ic
import com.fenberia.margin.ui.MarginTheme
import com.fenberia.margin.ui.Onboarding
import com.fenberia.margin.ui.Splash
import com.fenberia.margin.ui.Stats
import com.fenberia.margin.ui.T
import com.fenberia.margin.ui.TabIcon
import com.fenberia.margin.ui.tap

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MarginTheme { Root() } }
    }
}

/**
 * The cast throws ClassCastException if the application object is not a MarginApp, so every
 * Context-based lookup here depends on that application class.
 */
val Context.margin: MarginApp get() = applicationContext as MarginApp
val Context.repo: Repo get() = margin.repo

@Composable
fun Root() {
    val context = LocalContext.current
    val margin  = context.margin

    // The splash plays first
    var showSplash by rememberSaveable { mutableStateOf(true) }
    // rememberSaveable keeps the flag false across configuration changes, so the splash is not
    // replayed after it has finished once; the early return skips all later UI.
    if (showSplash) { Box(Modifier.fillMaxSize().background(C.bg)) { Splash { showSplash = false } }; return }

    // This is checked on every recomposition of Root, so Main, with its navigation and background
    // work, is never composed before the identity is ready.
    if (!margin.identity.ready) {
        Box(Modifier.fillMaxSize().background(C.bg).statusBarsPadding().navigationBarsPadding()) { Onboarding() }
        return
    }
    Main()
}

/**
 * Each entry is route, label and icon; the order sets the bar's left-to-right order, and the
 * routes alone decide when the bar is shown.
 */
private val tabs = listOf(
    Triple("today", "Today", Ic.today),
    Triple("library", "Library", Ic.library),
    Triple("stats", "Stats", Ic.stats),
    Triple("friends", "Friends", Ic.friends),
)

@Composable
private fun Main() {
    val navController = rememberNavController()
    val context = LocalContext.current

    // The Unit key runs this block once each time Main enters composition, and the steps run in
    // this order. The remote library is restored only when the local repo is empty and the pulled
    // library has at least one book; a null or bookless result leaves the repo untouched.
    LaunchedEffect(Unit) {
        // Background work
        SyncWorker.kick(context)
        if (context.repo.isEmpty()) {
            context.margin.social.pullLibrary()?.takeIf { it.books.isNotEmpty() }
                ?.let { context.repo.restore(it) }
        }
        context.margin.social.refreshMe()
        context.margin.updates.check()
        context.margin.social.refresh()
    }

    // This is the route pattern rather than the filled-in path, so a detail screen reports
    // "book/{id}", matches no tab, and hides the bar.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val showBar = tabs.any { it.first == currentRoute }

    Column(Modifier.fillMaxSize().background(C.bg)) {
        Box(Modifier.weight(1f).statusBarsPadding()) {
            // Forward and back navigation share the same fades: 200 ms in, 150 ms out.
            NavHost(
                navController, startDestination = "today",
                enterTransition = { fadeIn(tween(200)) },
                exitTransition = { fadeOut(tween(150)) },
                popEnterTransition = { fadeIn(tween(200)) },
                popExitTransition = { fadeOut(tween(150)) },
            ) {
                // Each route factory takes the controller and is invoked with the animated content
                // scope and the back stack entry.
                composable("today") { MainNavTodayRoute(navController)(this, it) }
                composable("library") { MainNavLibraryRoute(navController)(this, it) }
                composable("stats") { Stats() }
                composable("friends") { MainNavFriendsRoute(navController)(this, it) }
                composable("log/{id}") { MainNavLogRoute(navController)(this, it) }
                composable("book/{id}") { MainNavBookRoute(navController)(this, it) }
                composable("add") { MainNavAddBookRoute(navController)(this, it) }
                composable("profile/{id}") { MainNavProfileRoute(navController)(this, it) }
                composable("addfriend") { AddFriendRoute(navController)(this, it) }
                composable("me") { MeRoute(navController)(this, it) }
            }
        }
        // Without the bar, the spacer still reserves the navigation-bar inset so content does not
        // sit under the system bar.
        if (showBar) BottomBar(currentRoute) { navController.tab(it) }
        else Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * Going from library/book/5 to stats saves the stack above today. Tapping library later restores
 * book/5. launchSingleTop stops a repeated tap on the current tab from stacking a second copy.
 */
internal fun NavHostController.tab(route: String) {
    navigate(route) {
        popUpTo("today") { saveState = true }; launchSingleTop = true; restoreState = true
    }
}

@Composable
private fun BottomBar(selected: String?, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().background(C.bg)) {
        // A 1 dp divider line above the tab row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF1B1B1D)))
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(top = 10.dp, bottom = 8.dp)) {
            tabs.forEach { (id, label, icon) ->
                Tab(label, icon, id == selected, Modifier.weight(1f)) { onSelect(id) }
            }
        }
    }
}

@Composable
private fun Tab(label: String, icon: TabIcon, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // An inactive icon shrinks to 92%, and a spring with damping 0.6 and stiffness 500 animates
    // the change with a slight bounce when a tab becomes active.
    val scale by animateFloatAsState(if (active) 1f else 0.92f, spring(0.6f, 500f), label = "tab")
    Column(modifier.tap(onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // An Unspecified tint draws the icon in its own colors, so the active and idle states
        // differ by asset, not by tint.
        Icon(if (active) icon.active else icon.idle, label,
            Modifier.size(24.dp).graphicsLayer { scaleX = scale; scaleY = scale },
            tint = Color.Unspecified)
        Spacer(Modifier.height(5.dp))
        Text(label, style = T.tiny.copy(
            color = if (active) C.ink else C.sub,
            fontSize = 12.sp, fontWeight = if (active) FontWeight.Medium else FontWeight.Normal))
    }
}
