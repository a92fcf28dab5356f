/*
 * Sends a reply to a guest review from the reviews page, then expects it listed as the partner's
 * own reply awaiting moderation.
 */
package com.lordania.partner

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class ReviewsTest : AppTest() {
    @Test
    fun aReplySentShowsAsInModeration() {
        signIn()
        icon("Menyu").performClick()
        text("Rəylər").performClick()
        text("Cavab yaz").performClick()
        text("Cavabınız").performTextInput("Təşəkkür edirik, yenə gözləyirik!")
        text("Göndər").performScrollTo().performClick()
        see("Sizin cavabınız · yoxlamada")
    }
}
