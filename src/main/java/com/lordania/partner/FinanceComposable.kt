/*
 * Wraps FinanceScreen as a navigation destination, turning its two actions into back-stack and
 * route calls on the held controller.
 */
package com.lordania.partner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.partner.ui.FinanceScreen
import com.lordania.partner.ui.PartnerViewModel

class FinanceComposable(
    private val vm: PartnerViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(animated: AnimatedContentScope, back: NavBackStackEntry) {
        // The second argument pops the back stack, and the trailing lambda navigates to the
        // "report" route.
        FinanceScreen(vm, { nav.popBackStack() }) { nav.navigate("report") }
    }
}
