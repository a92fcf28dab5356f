/*
 * Checks the home page's counter tiles and its day lists for each property. Also checks that the
 * chosen property survives a restart, and how a failed manual refresh is shown and then cleared.
 * The helpers wait for each count to reach a given number and scroll the lazy list to each row.
 * Rows off screen are not composed, so they could not be found otherwise.
 */
package com.lordania.partner

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lordania.partner.stubs.StubServer
import org.junit.Test

class HomeTest : AppTest() {
    private fun tiles(vararg counts: Pair<String, Int>) = counts.forEach { (label, n) ->
        icon("Yenilə")
        rows(label)
        compose.waitUntil(10_000) {
            // A tile may expose its count and label as one node or as siblings, and either shape
            // matches. "$n" must equal a whole text of the node; for ("Oxunmamış mesaj" to 3), a
            // text "3" beside that label matches.
            compose.onAllNodes(hasText("$n") and (hasText(label) or hasAnySibling(hasText(label))))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Off-screen rows of the lazy list aren't composed, so each is scrolled to. */
    private fun rows(vararg texts: String) = texts.forEach {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it))
    }

    private fun selectedTab(label: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeCountsListsAndOpensForTheSelectedProperty() {
        signIn()
        // The first property's counts.
        tiles("Yeni rezervasiya (bu gün)" to 1, "Oxunmamış mesaj" to 3, "Cavabsız rəy" to 2, "Oxunmamış bildiriş" to 5)
        text("Oxunmamış mesaj").performClick()
        selectedTab("Mesajlar")
        text("Əsas").performClick()
        text("Oxunmamış bildiriş").performClick()
        selectedTab("Bildirişlər")
        text("Əsas").performClick()
        text("Cavabsız rəy").performClick()
        see("Qonaq rəyləri")
        icon("Geri").performClick()
        // Each section header with its count, followed by a guest listed in that section.
        rows("Gələnlər (1)", "Elvin Hüseynov", "Gedənlər (1)", "Murad Əliyev", "Qalanlar (2)", "John Smith")
        text("Xəzər Panorama Hotel").performClick()
        text("Qala Mənzilləri").performClick()
        // The second property has different counts; its notification tile is not checked here.
        tiles("Yeni rezervasiya (bu gün)" to 1, "Oxunmamış mesaj" to 1, "Cavabsız rəy" to 1)
        rows("Gələnlər (1)", "Nigar Rzayeva", "Gedənlər (1)", "Rauf Səfərov", "Qalanlar (2)", "Olga Ivanova")
        // The choice of property survives a restart.
        launch()
        see("Qala Mənzilləri")
        // Another day tab lists a guest whose row opens the booking page, which replaces the
        // shell.
        text("Sabah").performClick()
        rows("Kamran Babayev")
        text("Kamran Babayev").performClick()
        gone("Bildirişlər")
    }

    @Test
    fun aManualRefreshWithTheServerDownShowsTheConnectionError() {
        signIn()
        tiles("Oxunmamış mesaj" to 3)
        StubServer.stop()
        icon("Yenilə").performClick()
        // The full text, matched exactly.
        val down = "İnternet bağlantısı yoxdur və ya server cavab vermir. Bağlantını yoxlayıb yenidən cəhd edin."
        see(down)
        // The app keeps running, and the next refresh that succeeds clears the error.
        StubServer.start()
        icon("Yenilə").performClick()
        // A successful refresh removes the error.
        gone(down)
    }
}
