/*
 * Checks the inbox: opening a thread clears its unread badge. A sent message shows in the chat and
 * also as the thread's last message in the list.
 */
package com.lordania.partner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class InboxTest : AppTest() {
    @Test
    fun readingAThreadClearsItsUnreadCount() {
        signIn()
        text("Mesajlar").performClick()
        see("1 yeni")
        // Tapping the badge opens its thread.
        text("2 yeni").performClick()
        see("Erkən giriş mümkündürmü?")
        see("Saat 13:00-da gələ bilərik.")
        icon("Geri").performClick()
        // Back in the list, the thread shows its message count in place of the badge.
        see("4 mesaj")
        gone("2 yeni")
    }

    @Test
    fun aSentMessageShowsInTheChatAndAsTheThreadsLast() {
        signIn()
        text("Mesajlar").performClick()
        text("John Smith").performClick()
        see("Xoş istirahətlər!")
        // Send stays disabled while the box is empty.
        icon("Göndər").assertIsNotEnabled()
        val sent = "Transfer saat 12:00-da olacaq."
        text("Mesaj").performTextInput(sent)
        icon("Göndər").performClick()
        // The text box matches too until the send clears it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(sent)).fetchSemanticsNodes().isEmpty() }
        see(sent)
        icon("Geri").performClick()
        // The count now includes the sent message, and that message shows as the thread's preview.
        see("3 mesaj")
        see(sent)
    }
}
