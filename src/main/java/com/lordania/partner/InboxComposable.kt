/*
 * Wraps InboxScreen as a navigation destination, turning each selection into a chat route on the
 * held controller.
 */
package com.lordania.partner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.partner.ui.InboxScreen
import com.lordania.partner.ui.PartnerViewModel

class InboxComposable(
    private val vm: PartnerViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(animated: AnimatedContentScope, back: NavBackStackEntry) {
        // The value InboxScreen passes is appended to the route, so "42" navigates to "chat/42".
        InboxScreen(vm) { nav.navigate("chat/$it") }
    }
}
