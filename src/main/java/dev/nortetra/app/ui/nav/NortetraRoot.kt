/*
 * Shows the app's root screen: it reads the stored preferences to pick a theme, then shows a blank
 * frame, the login screen or the signed-in navigation shell. The shell derives the current tab and
 * title from the back stack entry. Those decide whether the top bar shows a back arrow or a bottom
 * bar, and which actions it offers. A route posted to the graph's pendingRoute is navigated to
 * once, then cleared. Session health and health errors feed a status dot.
 */
package dev.nortetra.app.ui.nav

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Rule
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.nortetra.app.data.prefs.ThemeMode
import dev.nortetra.app.ui.alerts.AlertsScreen
import dev.nortetra.app.ui.appGraph
import dev.nortetra.app.ui.components.HealthDot
import dev.nortetra.app.ui.login.LoginScreen
import dev.nortetra.app.ui.movers.MoversScreen
import dev.nortetra.app.ui.rules.RuleEditScreen
import dev.nortetra.app.ui.rules.RulesScreen
import dev.nortetra.app.ui.search.SearchScreen
import dev.nortetra.app.ui.settings.SettingsScreen
import dev.nortetra.app.ui.symbol.SymbolScreen
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.ThemeMode as NortetraThemeMode
import dev.nortetra.app.ui.watchlist.WatchlistScreen
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NortetraRoot() {
    val graph = appGraph()
    // The initial null stands for "not read yet", so the branch below can tell it apart from a
    // signed-out user.
    val prefs by graph.prefs.flow.collectAsState(initial = null)
    // Anything other than LIGHT or DARK, including null before prefs load, falls back to SYSTEM.
    val mode = when (prefs?.theme) {
        ThemeMode.LIGHT -> NortetraThemeMode.LIGHT
        ThemeMode.DARK -> NortetraThemeMode.DARK
        else -> NortetraThemeMode.SYSTEM
    }
    NortetraTheme(mode = mode, oled = prefs?.oled ?: false) {
        val current = prefs
        when {
            // Hold a neutral frame until prefs have been read for the first time.
            current == null -> Surface(Modifier.fillMaxSize()) {}
            !current.signedIn -> Surface(Modifier.fillMaxSize()) { LoginScreen() }
            else -> {
                // The controller is remembered only inside the signed-in branch, so leaving this
                // branch, as on sign-out, drops it and its back stack.
                val nav = rememberNavController()
                val backEntry by nav.currentBackStackEntryAsState()
                val route = backEntry?.destination?.route
                // Non-null only when the route string equals a tab route exactly; a detail route
                // such as "rule/{id}" gives null, which brings in the back arrow and hides the
                // bottom bar.
                val tab = Tab.entries.firstOrNull { it.route == route }

                val health by graph.session.health.collectAsState()
                val healthFailure by graph.session.healthError.collectAsState()
                // Any health error wins and gives "down" whatever health says; with no error, a
                // null health or a null md state counts as "up".
                val state = when {
                    healthFailure != null -> "down"
                    else -> health?.md?.state ?: "up"
                }

                val pending by graph.pendingRoute.collectAsState()

                val scope = rememberCoroutineScope()

                // The result is ignored, so a denial changes nothing on this screen.
                val permission = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }
                // Keyed on Unit, so it runs once each time this branch enters composition; the
                // runtime notification permission is only requested on API 33 and above.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // A route parked on the graph is opened once, then cleared.
                // launchSingleTop keeps repeats on one instance.
                LaunchedEffect(pending) {
                    pending?.let {
                        nav.navigate(it) { launchSingleTop = true }
                        // Resetting to null makes a later post of the same route a change again,
                        // so it fires the effect again; the null run of the effect does nothing.
                        graph.pendingRoute.value = null
                    }
                }

                // Each case is matched against the route pattern, not the filled path; for example
                // "symbol/XYZ" is reported as "symbol/{s}", and its argument "XYZ" becomes the
                // title.
                val title = when {
                    tab != null -> tab.title
                    route == "symbol/{s}" -> backEntry?.arguments?.getString("s").orEmpty()
                    route == "settings" -> "Settings"
                    // A prefix match is needed because the registered pattern is
                    // "search?mode={mode}".
                    route?.startsWith("search") == true -> "Search"
                    // "new" is the id the Rules screen's create action sends.
                    route == "rule/{id}" ->
                        if (backEntry?.arguments?.getString("id") == "new")
                            "New rule" else "Edit rule"
                    else -> "NORTETRA"
                }

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { Text(title, style = NortetraTheme.type.title) },
                            navigationIcon = {
                                if (tab == null) {
                                    // Shown only off the tab screens, where there is a screen
                                    // beneath to pop back to.
                                    IconButton(onClick = { nav.popBackStack() }) {
                                        Icon(Icons.AutoMirrored.Filled.ArrowBack,
                                            contentDescription = "Back")
                                    }
                                }
                            },
                            actions = {
                                // Health dot shows only when the state isn't "up".
                                if (state != "up") {
                                    // Tapping the dot opens settings; single-top stops repeated
                                    // taps from stacking copies.
                                    IconButton(onClick = {
                                        nav.navigate("settings") { launchSingleTop = true }
                                    }) { HealthDot(state) }
                                }
                                if (tab == Tab.MOVERS || tab == Tab.WATCHLIST) {
                                    // Watchlist opens search in add mode so a picked symbol is
                                    // added; Movers opens it to view a symbol.
                                    IconButton(onClick = {
                                        nav.navigate(if (tab == Tab.WATCHLIST)
                                            "search?mode=add" else "search?mode=open")
                                    }) { Icon(Icons.Filled.Search, "Search") }
                                }
                                // Settings is not a tab; it opens from here.
                                if (tab != null) {
                                    IconButton(onClick = {
                                        nav.navigate("settings") { launchSingleTop = true }
                                    }) { Icon(Icons.Filled.Settings, "Settings") }
                                }
                            },
                        )
                    },
                    bottomBar = {
                        if (tab != null) {
                            // The bottom bar shows only on tab routes.
                            NavigationBar {
                                Tab.entries.forEach { t ->
                                    NavigationBarItem(
                                        selected = tab == t,
                                        onClick = {
                                            nav.navigate(t.route) {
                                                // Popping to the start destination with saved state,
                                                // then restoring on return, gives each tab its own
                                                // back stack. For example, Rules → rule/5 → Alerts →
                                                // Rules comes back on rule/5, and single-top keeps a
                                                // tap on the current tab from adding a copy.
                                                popUpTo(nav.graph.findStartDestination().id) {
                                                    saveState = true
                                                }
                                                launchSingleTop = true
                                                restoreState = true
                                            }
                                        },
                                        icon = { Icon(icon(t), contentDescription = t.title) },
                                        label = { Text(t.title, style = NortetraTheme.type.label) },
                                    )
                                }
                            }
                        }
                    },
                ) { inner ->
                    val openSymbol: (String) -> Unit = { s -> nav.navigate("symbol/$s") }
                    // Alerts is the start destination, so it is what findStartDestination resolves
                    // to for the tab pop above.
                    NavHost(
                        navController = nav,
                        startDestination = Tab.ALERTS.route,
                        modifier = Modifier.padding(inner),
                    ) {
                        composable(Tab.ALERTS.route) { AlertsScreen(openSymbol) }
                        composable(Tab.MOVERS.route) { MoversScreen(openSymbol) }
                        composable(Tab.WATCHLIST.route) {
                            WatchlistScreen(openSymbol, onSearch = {
                                nav.navigate("search?mode=add")
                            })
                        }
                        composable(Tab.RULES.route) {
                            RulesScreen(
                                onEdit = { id -> nav.navigate("rule/$id") },
                                onCreate = { nav.navigate("rule/new") },
                            )
                        }
                        // With no id argument the editor opens as a new rule.
                        composable("rule/{id}") { entry ->
                            RuleEditScreen(
                                id = entry.arguments?.getString("id") ?: "new",
                                onDone = { nav.popBackStack() },
                            )
                        }
                        // With no argument the symbol screen gets an empty string, and the title
                        // shows empty too.
                        composable("symbol/{s}") { entry ->
                            SymbolScreen(
                                symbol = entry.arguments?.getString("s").orEmpty(),
                                onEditRule = { id -> nav.navigate("rule/$id") },
                            )
                        }
                        composable("settings") { SettingsScreen() }
                        composable("search?mode={mode}") { entry ->
                            val add = entry.arguments?.getString("mode") == "add"
                            SearchScreen(onSymbol = { s ->
                                if (add) {
                                    // The root scope outlives the search screen, so popping right
                                    // away doesn't cancel the add; a thrown failure is caught here
                                    // and never reaches the UI.
                                    scope.launch { runCatching { graph.watchlist.add(s) } }
                                    nav.popBackStack()
                                } else {
                                    nav.navigate("symbol/$s") {
                                        // Removing search from the stack means Back from the
                                        // symbol returns to the screen that opened search.
                                        popUpTo("search?mode={mode}") { inclusive = true }
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive when over every Tab entry, so a new tab fails to compile until it is given an icon
 * here.
 */
private fun icon(t: Tab): ImageVector = when (t) {
    Tab.ALERTS -> Icons.Filled.Notifications
    Tab.MOVERS -> Icons.AutoMirrored.Filled.TrendingUp
    Tab.WATCHLIST -> Icons.Filled.Star
    Tab.RULES -> Icons.AutoMirrored.Filled.Rule
}
