/*
 * Checks the guests list, its search, and a guest's stay history. Also checks that the property
 * page follows the property picked in the header.
 */
package com.lordania.partner

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class GuestsPropertyTest : AppTest() {
    @Test
    fun guestsListSearchAndHistory() {
        signIn()
        text("Qonaqlar").performClick()
        see("G-1001 · VIP · AZ")
        // Searching by guest code narrows the list, so other guests drop out.
        text("Ad və ya qonaq kodu").performTextInput("G-1008")
        gone("Aysel Quliyeva")
        see("G-1008 · Verified · RU")
        text("Tarixçə").performClick()
        // The summary counts show, along with a booking at the other property, so the history is
        // not limited to the selected property.
        see("Rezervasiya: 2 · Tamamlanıb: 0 · Ləğv: 1 · Gəlmədi: 0")
        see("LR-24109 · Qala Mənzilləri", substring = true)
        // A guest without a code, found by name at the other property.
        text("Xəzər Panorama Hotel").performClick()
        text("Qala Mənzilləri").performClick()
        // Cleared by its current text, the code typed above.
        text("G-1008").performTextClearance()
        // A lowercase name still finds the guest.
        text("Ad və ya qonaq kodu").performTextInput("kamran")
        see("Qonaq kodu yoxdur, tarixçə göstərilə bilməz.")
        text("LR-24108", substring = true).performClick()
        // The booking page replaces the shell, so the bottom bar is gone.
        gone("Bildirişlər")
    }

    @Test
    fun propertyPageFollowsTheSelectedProperty() {
        signIn()
        icon("Menyu").performClick()
        text("Obyekt").performClick()
        see("Otel · LP-1001")
        see("Reytinq: 8.5 (3 rəy)")
        icon("Geri").performClick()
        text("Xəzər Panorama Hotel").performClick()
        text("Qala Mənzilləri").performClick()
        icon("Menyu").performClick()
        text("Obyekt").performClick()
        // After switching, the page shows the second property's type, code and address.
        see("Mənzil · LP-1002")
        see("Kiçik Qala küçəsi 12", substring = true)
    }
}
