/*
 * Signs in, opens the traveller-discount screen from the menu and checks that 150 percent cannot
 * be saved. It then saves 12 with the Deluxe Suite room switched off and reopens the screen to see
 * that both were kept.
 */
package com.lordania.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class TariffTest : AppTest() {
    private fun openTariff() {
        icon("Menyu").performClick()
        text("Səyahətçi endirimləri").performClick()
    }

    @Test
    fun savedDiscountsAndRoomsSurviveAReload() {
        signIn()
        openTariff()
        val week = text("7 gecə (%)")
        week.performTextClearance()
        week.performTextInput("150")
        // 150 is above 100 percent, so the save button must stay disabled and nothing is sent.
        text("Yadda saxla").performScrollTo().assertIsNotEnabled()
        week.performTextClearance()
        week.performTextInput("12")
        // The room must start selected, since after the reload it is expected to be unselected.
        text("Deluxe Suite", substring = true).performScrollTo().performClick()
        text("Yadda saxla").performScrollTo().performClick()
        // The saved toast shows once the server has stored it.
        toast("Endirimlər yadda saxlanıldı.")
        icon("Geri").performClick()
        openTariff()
        see("12")
        text("Deluxe Suite", substring = true).assertIsNotSelected()
    }
}
