/*
 * Builds the signed-in shell: one NavHost holds the bottom bar's destinations, the pages that the
 * top bar's menu pushes, and booking and chat routes that take a booking id. The current
 * back-stack route decides whether the top and bottom bars are drawn. The bottom bar switches
 * destinations through go(), which keeps one saved copy of each. TopBar reads and drives
 * PartnerViewModel for the property picker, refresh, the page menu and sign-out, and shows a
 * progress line while the model is loading. When the openNotifications flag is true, App switches
 * to the notifications list and then calls onOpened.
 */
package com.lordania.partner

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lordania.partner.ui.BookingScreen
import com.lordania.partner.ui.NotificationsScreen
import com.lordania.partner.ui.PartnerViewModel
import com.lordania.partner.ui.PropertyScreen
import com.lordania.partner.ui.ReviewsScreen
import com.lordania.partner.ui.Tab

/** The bottom bar's destinations, reached with go(). */
private val topLevel = listOf(
    Triple("home", "Əsas", Icons.Filled.Home),
    Triple("calendar", "Təqvim", Icons.Filled.CalendarMonth),
    Triple("inbox", "Mesajlar", Icons.Filled.Chat),
    Triple("guests", "Qonaqlar", Icons.Filled.People),
    Triple("notifications", "Bildirişlər", Icons.Filled.Notifications),
)

/** The pages the top bar's menu pushes. */
private val pages = listOf(
    "reviews" to "Rəylər",
    "finance" to "Maliyyə",
    "tariff" to "Səyahətçi endirimləri",
    "support" to "Dəstək",
    "property" to "Obyekt",
)

/** The signed-in shell. openNotifications (a tapped system notification) shows the list once. */
@Composable
fun App(vm: PartnerViewModel, openNotifications: Boolean, onOpened: () -> Unit) {
    // The controller survives recomposition, and every route below and both bars share this one
    // instance.
    val nav = rememberNavController()
    // Screens that link to a booking push it as a page, e.g. id "42" becomes the route
    // "booking/42".
    val openBooking: (String) -> Unit = { nav.navigate("booking/$it") }
    // Reading the back stack as state recomposes App on every destination change. The value is the
    // route pattern, such as "booking/{id}", not the filled-in path, and it is null until the
    // graph has a current entry.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // Pushed pages draw their own header with a back button, so the bars show only at the top level.
    val atTop = topLevel.any { it.first == route }
    // Because the content insets are zero, the padding handed to the content covers only the bars
    // actually shown, so pushed pages without bars get no Scaffold padding.
    Scaffold(
        topBar = { if (atTop) TopBar(vm, nav) },
        bottomBar = { if (atTop) BottomBar(vm, nav, route) },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
            // Each of these calls returns a function, which is invoked here with this
            // destination's animated scope and its back-stack entry.
            composable("home") { HomeComposable(vm, openBooking, nav)(this, it) }
            composable("calendar") { CalendarComposable(vm, openBooking)(this, it) }
            composable("inbox") { InboxComposable(vm, nav)(this, it) }
            composable("guests") { GuestsComposable(vm, openBooking)(this, it) }
            // Notifications get nav.navigate as a plain route callback, alongside openBooking for
            // booking links.
            composable("notifications") { NotificationsScreen(vm, { nav.navigate(it) }, openBooking) }
            // Reviews and property are pushed pages, and their back action pops the stack to
            // whatever lay under them.
            composable("reviews") { ReviewsScreen(vm) { nav.popBackStack() } }
            composable("finance") { FinanceComposable(vm, nav)(this, it) }
            // The report route is not listed in pages, so the top bar's menu does not offer it.
            composable("report") { MonthlyReportComposable(vm, nav)(this, it) }
            composable("tariff") { TariffComposable(vm, nav)(this, it) }
            composable("support") { SupportComposable(vm, nav)(this, it) }
            composable("property") { PropertyScreen(vm) { nav.popBackStack() } }
            composable("booking/{id}") {
                // The booking and chat routes share one screen and differ only in the tab it
                // starts on. orEmpty keeps the id parameter non-null.
                BookingScreen(vm, it.arguments?.getString("id").orEmpty(), Tab.Personal) { nav.popBackStack() }
            }
            // A chat is the booking's Messages tab.
            composable("chat/{id}") {
                BookingScreen(vm, it.arguments?.getString("id").orEmpty(), Tab.Messages) { nav.popBackStack() }
            }
        }
        // Here, after the NavHost, so that its graph is set before this navigates.
        LaunchedEffect(openNotifications) {
            // The effect reruns only when the flag changes, so a flag that stays true does not
            // navigate again. onOpened is called after the switch so the caller learns that the
            // request was handled.
            if (openNotifications) {
                go(nav, "notifications")
                onOpened()
            }
        }
    }
}

/** Switches to a top-level destination: one copy of each on the stack, its state kept. */
fun go(nav: NavHostController, route: String) {
    nav.navigate(route) {
        // Popping to the start destination with saveState keeps the stack at the start plus the
        // chosen tab, and restoreState brings a popped tab's saved state back. For example, on
        // calendar, tapping Inbox leaves home → inbox, and tapping Calendar later restores the
        // calendar as it was left.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // Tapping the tab that is already showing does not push a second copy.
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * The title shows the selected property's name, or a picker when the partner has more than one
 * property. The actions refresh, open the menu pages or sign out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar(vm: PartnerViewModel, nav: NavHostController) {
    // These two flags hold whether each dropdown is open. Every item closes its menu before
    // acting.
    var choosing by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    Column {
        TopAppBar(
            title = {
                val name = vm.property?.name ?: "Lordania Partner"
                if (vm.properties.size > 1) Box {
                    TextButton(onClick = { choosing = true }) {
                        Text(name)
                        Icon(Icons.Filled.ArrowDropDown, "Obyekt seç")
                    }
                    // Picking a property hands its id to the view model, and the title is read
                    // again from vm.property on the next recomposition.
                    DropdownMenu(choosing, { choosing = false }) {
                        vm.properties.forEach { p ->
                            DropdownMenuItem({ Text(p.name) }, { choosing = false; vm.selectProperty(p.id) })
                        }
                    }
                } else Text(name)
            },
            actions = {
                IconButton(onClick = { vm.refresh() }) { Icon(Icons.Filled.Refresh, "Yenilə") }
                Box {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "Menyu") }
                    DropdownMenu(menu, { menu = false }) {
                        // Menu pages use plain navigate rather than go(), so they stack above the
                        // current tab, and their own back button pops them.
                        pages.forEach { (route, label) ->
                            DropdownMenuItem({ Text(label) }, { menu = false; nav.navigate(route) })
                        }
                        // Sign-out is left entirely to vm.logout(); nothing here navigates.
                        DropdownMenuItem({ Text("Çıxış") }, { menu = false; vm.logout() })
                    }
                }
            },
        )
        // TopBar is drawn only at the top level, so the progress line appears only there, and only
        // while vm.loading is true.
        if (vm.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Draws one item per topLevel entry. Comparing the raw route works here because the bar is shown
 * only on these exact routes.
 */
@Composable
private fun BottomBar(vm: PartnerViewModel, nav: NavHostController, route: String?) {
    NavigationBar {
        // Only the notifications item carries a count. The others pass 0, which BarIcon draws
        // without a badge.
        topLevel.forEach { (target, label, icon) ->
            NavigationBarItem(
                selected = route == target,
                onClick = { go(nav, target) },
                icon = { BarIcon(icon, label, if (target == "notifications") vm.unreadNotifications else 0) },
                label = { Text(label) },
            )
        }
    }
}

/**
 * A positive count wraps the icon in a badge showing the number, e.g. 3 shows "3". A count of zero
 * or less shows the bare icon.
 */
@Composable
private fun BarIcon(icon: ImageVector, label: String, badge: Int) {
    if (badge > 0) BadgedBox(badge = { Badge { Text("$badge") } }) { Icon(icon, label) }
    else Icon(icon, label)
}
