package com.lordania.partner

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lordania.partner.stubs.Host
import com.lordania.partner.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The shared harness: a fresh stub server state, MainActivity started as the host starts it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun boot() {
        Host.boot()
        StubServer.reset()
    }

    @After
    fun close() {
        scenario?.close()
        StubServer.start()
    }

    /** Starts the app, as a new process would after the last one closed. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun signIn(identifier: String = OWNER, password: String = PASSWORD) {
        launch()
        text("E-poçt və ya telefon").performTextInput(identifier)
        text("Şifrə").performTextInput(password)
        text("Daxil ol").performClick()
    }

    /** Waits until the text shows, then finds it. */
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        see(text, substring)
        return compose.onAllNodesWithText(text, substring).onFirst()
    }

    fun see(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** An icon or image, found by its description. */
    fun icon(description: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithContentDescription(description).onFirst()
    }

    /** Waits for a toast that starts with the text. */
    fun toast(text: String) = compose.waitUntil(10_000) {
        // Idling lets the main looper run the action's coroutine, which a toast check alone would not.
        compose.waitForIdle()
        ShadowToast.getTextOfLatestToast()?.startsWith(text) == true
    }

    fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    companion object {
        const val OWNER = "owner@lordania.test"
        const val PASSWORD = "partner123"
    }
}
