/*
 * Wraps GuestsScreen as a navigation destination, passing the shared view model and booking
 * callback through unchanged.
 */
package com.lordania.partner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lordania.partner.ui.GuestsScreen
import com.lordania.partner.ui.PartnerViewModel

class GuestsComposable(
    private val vm: PartnerViewModel,
    private val openBooking: (String) -> Unit
) {
    /**
     * Neither the animation scope nor the back stack entry is read; the output depends only on
     * constructor values.
     */
    @Composable
    operator fun invoke(animated: AnimatedContentScope, back: NavBackStackEntry) {
        GuestsScreen(vm, openBooking)
    }
}
