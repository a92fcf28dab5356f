/*
 * Checks SupportScreen end to end. A request in the booking category needs its booking code before
 * it can be sent, and then opens in place. A reply appears in its request, and back closes the
 * request before it leaves the screen.
 */
package com.lordania.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class SupportTest : AppTest() {
    private fun openSupport() {
        signIn()
        icon("Menyu").performClick()
        text("Dəstək").performClick()
    }

    @Test
    fun aBookingRequestNeedsItsCodeThenOpens() {
        openSupport()
        text("+ Yeni müraciət", substring = true).performClick()
        text("Mövzu").performTextInput("Qonaq gəlmədi")
        text("Rezervasiya").performClick()
        text("Mesaj").performTextInput("No-show qeyd etmək olmur.")
        // With the booking category chosen, send stays disabled until a booking code is entered.
        text("Göndər").performScrollTo().assertIsNotEnabled()
        text("Booking kodu (məs. TV-6471)").performTextInput("LR-24107")
        text("Göndər").performScrollTo().performClick()
        see("No-show qeyd etmək olmur.")
        see("SR-1002 · Rezervasiya · Cavab gözlənilir")
    }

    @Test
    fun aReplyShowsInTheRequestAndBackLeavesStepByStep() {
        openSupport()
        text("Təqvimdə qiymət yenilənmir").performClick()
        see("Nigar (Lordania dəstək)", substring = true)
        text("Göndər").assertIsNotEnabled()
        text("Cavabınız").performTextInput("Təşəkkürlər, düzəldi.")
        text("Göndər").performClick()
        // The request was fetched again after the reply, so the new status shows in its header.
        see("SR-1001 · Təqvim və qiymətlər · Cavab gözlənilir")
        // Scrolls the message list to the reply, since it may sit below the visible part.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Təşəkkürlər, düzəldi."))
        // The first back closes the request, and the reloaded list shows the new status.
        icon("Geri").performClick()
        see("Cavab gözlənilir", substring = true)
        // The second back leaves Support, and the shell's bottom bar returns.
        icon("Geri").performClick()
        see("Bildirişlər")
    }
}
