/*
 * Wraps TariffScreen as a navigation destination whose back action pops the held controller's
 * stack.
 */
package com.lordania.partner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.partner.ui.PartnerViewModel
import com.lordania.partner.ui.TariffScreen

class TariffComposable(
    private val vm: PartnerViewModel,
    private val nav: NavHostController
) {
    /**
     * The animation scope and back stack entry are ignored. The screen receives only the view
     * model and back lambda.
     */
    @Composable
    operator fun invoke(animated: AnimatedContentScope, back: NavBackStackEntry) {
        TariffScreen(vm, { nav.popBackStack() })
    }
}
