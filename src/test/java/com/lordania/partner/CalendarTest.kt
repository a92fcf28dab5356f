/*
 * Runs the calendar's bulk editor on one room. First a range ending tomorrow gets a price, then a
 * single night is closed without a price, and finally a booked night opens its booking.
 */
package com.lordania.partner

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lordania.partner.data.bakuToday
import org.junit.Test

class CalendarTest : AppTest() {
    private fun apply() = text("Tətbiq et").performScrollTo().performClick()

    @Test
    fun aBulkChangeShowsInTheReloadedCalendarAndABookedNightOpensItsBooking() {
        signIn()
        text("Təqvim").performClick()
        text("Standart otaq").performClick()
        // The editor opens with nothing to apply.
        text("Tətbiq et").assertIsNotEnabled()
        text("Son").performTextClearance()
        // The end date goes in as the date's text form, so the range ends tomorrow and two cells
        // show the price below.
        text("Son").performTextInput("${bakuToday().plusDays(1)}")
        // A price of 0 keeps the button disabled.
        text("Qiymət (AZN)").performTextInput("0")
        text("Tətbiq et").assertIsNotEnabled()
        text("Qiymət (AZN)").performTextClearance()
        text("Qiymət (AZN)").performTextInput("99")
        apply()
        see("99 AZN")
        // One cell for each of the two nights in the range.
        compose.onAllNodesWithText("99 AZN").assertCountEquals(2)
        // Closing only today, with no price: the price set above stays.
        text("Son").performTextClearance()
        text("Son").performTextInput("${bakuToday()}")
        text("Qiymət (AZN)").performTextClearance()
        text("Bağla").performClick()
        apply()
        text("Bağlı").performScrollTo().performClick()
        // Still two cells, so closing without a price left both nights' price in place.
        compose.onAllNodesWithText("99 AZN").assertCountEquals(2)
        text("LR-24102", substring = true).performScrollTo().performClick()
        // The bulk editor is gone once the booking page has opened.
        gone("Toplu dəyişiklik")
    }
}
