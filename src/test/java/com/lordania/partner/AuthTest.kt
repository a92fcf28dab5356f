/*
 * Drives sign-in and sign-out through MainActivity against the stub server. A good login reaches
 * the shell, and bad input or a non-partner account is refused. A stored session survives restarts
 * until the server state is reset or the user signs out.
 */
package com.lordania.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lordania.partner.stubs.StubServer
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun signInOpensTheShellWithTheProperties() {
        signIn()
        // Tapping the selected property's name opens the property picker, where the second
        // property is listed.
        text("Xəzər Panorama Hotel").performClick()
        see("Qala Mənzilləri")
        see("Bildirişlər")
    }

    @Test
    fun signInRefusesEmptyFieldsWrongPasswordAndAgency() {
        launch()
        text("E-poçt və ya telefon").performTextInput(OWNER)
        // With no password typed, the button stays disabled.
        text("Daxil ol").assertIsNotEnabled()
        text("Şifrə").performTextInput("wrong")
        text("Daxil ol").performClick()
        see("E-poçt və ya şifrə yanlışdır.")
        // The field is found by its typed content in order to clear it.
        text(OWNER).performTextClearance()
        text("E-poçt və ya telefon").performTextInput("agency@lordania.test")
        text("Şifrə").performTextClearance()
        // The agency account's correct password is still refused, with an explanation matched by
        // its start.
        text("Şifrə").performTextInput("agency123")
        text("Daxil ol").performClick()
        see("Bu tur agentliyi hesabıdır", substring = true)
    }

    @Test
    fun aStoredSessionOpensSignedInUntilTheServerEndsIt() {
        signIn()
        see("Xəzər Panorama Hotel")
        launch()
        see("Xəzər Panorama Hotel")
        // After a reset the stored session is no longer accepted, so the next start must show the
        // login screen.
        StubServer.reset()
        launch()
        see("Daxil ol")
    }

    @Test
    fun signOutReturnsToLoginAndTheNextStartIsSignedOut() {
        signIn()
        icon("Menyu").performClick()
        text("Çıxış").performClick()
        see("Daxil ol")
        // The restart after signing out lands on login, so no session was kept.
        launch()
        see("Daxil ol")
    }

    @Test
    fun theShellReachesTopLevelDestinationsAndPages() {
        signIn()
        text("Təqvim").performClick()
        icon("Menyu").performClick()
        text("Dəstək").performClick()
        // A pushed page has its own header: the bottom bar is gone.
        gone("Bildirişlər")
        see("Dəstək")
    }
}
