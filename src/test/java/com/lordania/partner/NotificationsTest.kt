/*
 * Checks notifications in three ways. The in-app list's rows open the page they concern and mark
 * themselves read. AlertWorker posts what arrived after the baseline recorded by the first
 * refresh. PushService posts a pushed id once, and tapping that notification opens the list.
 * Posted notifications are read through Robolectric's shadow NotificationManager. The worker is
 * driven by enqueueing it and idling the main looper until WorkManager reports it finished.
 */
package com.lordania.partner

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.lordania.partner.data.AlertWorker
import com.lordania.partner.data.PushService
import com.lordania.partner.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the notifications posted at that moment.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Signed in and the first refresh done, so the app has recorded the alert baseline. */
    private fun ready() {
        signIn()
        text("Bildirişlər").performClick()
        see("5 oxunmamış")
        // Granted last, so posting is allowed for whatever the test does next.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun theListTapsOpenWhatTheyAreAboutAndMarkRead() {
        signIn()
        text("Bildirişlər").performClick()
        see("Qala Mənzilləri")
        row("Yeni rəy").performClick()
        see("Qonaq rəyləri")
        icon("Geri").performClick()
        // Opening one row marked it read, and five unread became four.
        see("4 oxunmamış")
        text("Hamısını oxunmuş et").performClick()
        see("Hamısı oxunub")
        // Rows still open their pages after all are marked read.
        row("Aylıq hesab hazırdır").performClick()
        see("Komissiya və hesablaşma")
        icon("Geri").performClick()
        row("Yeni mesaj").performClick()
        see("Elvin Hüseynov")
    }

    @Test
    fun theWorkerPostsOnlyWhatIsNew() {
        ready()
        runWorker()
        // Nothing arrived after the baseline, so nothing is posted.
        assertEquals(0, posted.size)
        StubServer.addNotification("BOOKING_NEW", "Yeni rezervasiya", "LR-24107", "/tala/rezervasiyalar/b-107")
        runWorker()
        // Exactly one notification is posted, with the title of the one added.
        assertEquals(listOf("Yeni rezervasiya"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun aPushIdPostsOnceAndItsTapOpensNotifications() {
        ready()
        val push = RemoteMessage.Builder("x").setData(mapOf("id" to "p-1", "title" to "Yeni mesaj", "body" to "Salam")).build()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(push)
        // The tap's intent is kept for launching the app later.
        val intent = shadowOf(posted.single().contentIntent).savedIntent
        // Dismissed, then delivered again (or by the worker too): the same id is not posted twice.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        service.onMessageReceived(push)
        // The second delivery carries the same id, so nothing is posted again.
        assertEquals(0, posted.size)
        // Away from the list, so that only the tapped intent's start can show it.
        text("Əsas").performClick()
        // The mark-all button shows only if the intent opened the notifications list; use closes
        // the scenario afterwards.
        ActivityScenario.launch<MainActivity>(intent).use { see("Hamısını oxunmuş et") }
    }

    private fun row(title: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title)).let { text(title) }

    private fun runWorker() {
        val request = OneTimeWorkRequestBuilder<AlertWorker>().build()
        val work = WorkManager.getInstance(app).apply { enqueue(request) }
        compose.waitUntil(10_000) {
            // Idling the main looper lets work and callbacks queued there run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            // get() blocks until WorkManager returns the work's info. The loop ends once the state
            // is final: succeeded, failed or cancelled.
            work.getWorkInfoById(request.id).get()?.state?.isFinished == true
        }
    }
}
