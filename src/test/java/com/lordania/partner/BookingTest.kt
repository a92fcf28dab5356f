/*
 * Checks booking actions reached from a guest's chat in the inbox. Confirming and marking arrival
 * change the status line and remove the button that was used. A cancel request needs a reason and
 * surfaces the server's answer as a toast. The room and history tabs show their data.
 */
package com.lordania.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

class BookingTest : AppTest() {
    /** Opens a booking from the inbox (its chat) on the given tab. */
    private fun open(guest: String, tab: String) {
        text("Mesajlar").performClick()
        text(guest).performClick()
        // The tab is scrolled into view first, since it may sit below the visible part of the
        // chat.
        text(tab).performScrollTo().performClick()
    }

    @Test
    fun confirmThenMarkArrivedUpdateTheStatus() {
        signIn()
        open("Aysel Quliyeva", "Rezervasiya")
        // The status line is the booking code followed by its status label.
        see("LR-24101 · Təsdiq gözləyir")
        text("Təsdiqlə").performScrollTo().performClick()
        see("LR-24101 · Təsdiqlənib")
        // Once an action has been used, it is no longer offered.
        gone("Təsdiqlə")
        icon("Geri").performClick()
        open("Elvin Hüseynov", "Rezervasiya")
        text("Gəldi kimi qeyd et").performScrollTo().performClick()
        see("LR-24102 · Gəldi")
        gone("Gəldi kimi qeyd et")
    }

    @Test
    fun cancelRequestNeedsAReasonAndShowsTheServersAnswers() {
        signIn()
        open("Elvin Hüseynov", "Rezervasiya")
        text("Ləğv istə").performScrollTo().performClick()
        // Disabled until a reason is chosen.
        text("Müraciəti göndər").assertIsNotEnabled()
        text("Qonağın xahişi").performScrollTo().performClick()
        text("Müraciəti göndər").performScrollTo().performClick()
        toast("Ləğv müraciətiniz (LR-24102) Adminə göndərildi.")
        text("Ləğv istə").performScrollTo().performClick()
        text("Digər").performScrollTo().performClick()
        text("Müraciəti göndər").performScrollTo().performClick()
        // A second request for the same booking is refused, and the server's message appears as a
        // toast.
        toast("Bu rezervasiya üçün ləğv müraciəti artıq göndərilib.")
    }

    @Test
    fun roomAndHistoryTabsShowTheRoomAndTheGuestsStays() {
        signIn()
        open("Aysel Quliyeva", "Otaq")
        see("Şəhər mənzərəsi")
        see("24 m²")
        text("Tarixçə").performScrollTo().performClick()
        // Substring match, since each history row carries more than the code.
        see("LR-24111", substring = true)
        see("LR-24115", substring = true)
    }
}
