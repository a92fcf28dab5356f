/*
 * Wraps HomeScreen as a navigation destination, building its three navigation actions from the
 * held controller.
 */
package com.lordania.partner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.partner.ui.HomeScreen
import com.lordania.partner.ui.PartnerViewModel

class HomeComposable(
    private val vm: PartnerViewModel,
    private val openBooking: (String) -> Unit,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(animated: AnimatedContentScope, back: NavBackStackEntry) {
        // Reviews calls nav.navigate directly, while inbox and notifications pass through go.
        // Argument order decides which screen action reaches which route.
        HomeScreen(vm, openBooking, { nav.navigate("reviews") }, { go(nav, "inbox") }, { go(nav, "notifications") })
    }
}
