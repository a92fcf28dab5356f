/*
 * Wraps SupportScreen as a navigation destination whose only action returns to the previous entry.
 */
package com.lordania.partner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.partner.ui.PartnerViewModel
import com.lordania.partner.ui.SupportScreen

class SupportComposable(
    private val vm: PartnerViewModel,
    private val nav: NavHostController
) {
    /**
     * The animation scope and back stack entry are ignored. The trailing lambda pops the held
     * controller's stack.
     */
    @Composable
    operator fun invoke(animated: AnimatedContentScope, back: NavBackStackEntry) {
        SupportScreen(vm) { nav.popBackStack() }
    }
}
