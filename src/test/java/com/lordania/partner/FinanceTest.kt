/*
 * Checks the finance page. The commission rate accepts only values inside its range, and a payment
 * needs a reference. The monthly report shows its totals and exports a PDF. That export is checked
 * through the viewer intent recorded by the Robolectric shadow and through the file written to the
 * cache. With the stub server stopped, the failure shows as a toast.
 */
package com.lordania.partner

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lordania.partner.stubs.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FinanceTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun openFinance() {
        // Granted up front, so the app's own permission request is not the first started activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        icon("Menyu").performClick()
        text("Maliyyə").performClick()
    }

    @Test
    fun commissionChangesOnlyWithinItsRange() {
        openFinance()
        see("Cari faiz: 15%", substring = true)
        // Found by substring, since the field's label holds more than these words.
        val field = text("Yeni faiz", substring = true)
        field.performTextClearance()
        field.performTextInput("40")
        // 40 lies outside the allowed range, so the button is disabled; 18 is accepted below.
        text("Dəyiş").performScrollTo().assertIsNotEnabled()
        field.performTextClearance()
        field.performTextInput("18")
        text("Dəyiş").performScrollTo().performClick()
        see("Cari faiz: 18%", substring = true)
    }

    @Test
    fun aPaymentNeedsAReferenceAndIsThenBeingChecked() {
        openFinance()
        text("Göndər").performScrollTo().assertIsNotEnabled()
        text("Referans").performScrollTo().performTextInput("AZ-TRF-5001")
        text("Göndər").performScrollTo().performClick()
        see("Ödəniş yoxlanılır")
    }

    @Test
    fun theReportAddsUpAndItsPdfOpensInAViewer() {
        openFinance()
        text("Aylıq hesabat").performClick()
        // 880 AZN from two bookings. The 132 AZN commission is 15% of 880, the rate the commission
        // test starts from.
        see("Satış: 880 AZN (2)")
        see("Komissiya: 132 AZN")
        text("PDF").performScrollTo().performClick()
        // Waits up to ten seconds for the app to start an activity.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        // The viewer must be granted read access to the shared file's URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI's last segment names the file written under cacheDir/reports.
        val file = File(app.cacheDir, "reports/${intent.data!!.lastPathSegment}")
        // ISO-8859-1 maps each byte to one character, so the binary file's header can be compared
        // as text.
        assertTrue(file.readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }

    @Test
    fun aPdfThatCannotBeFetchedShowsWhyAsAToast() {
        openFinance()
        text("Aylıq hesabat").performClick()
        see("Komissiya: 132 AZN")
        StubServer.stop()
        text("PDF").performScrollTo().performClick()
        // Matched as a prefix of the connection error; it shows as a toast while the report stays
        // on screen.
        toast("İnternet bağlantısı yoxdur")
    }
}
