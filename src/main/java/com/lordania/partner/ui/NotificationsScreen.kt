/*
 * Lists the partner's notifications under a fixed header that counts the unread ones and can mark
 * them all read. Each row looks up its property with vm.propertyOf. It passes that property both
 * to NotificationTapAction, which handles taps, and to NotificationRowContent, which draws the
 * row; both objects are invoked at once with (). "Mark all read" goes through vm.act, along with
 * its confirmation text.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lordania.partner.ui.theme.Brand
import java.time.OffsetDateTime

/** The partner's notifications, newest first; a tap opens what the notification is about. */
@Composable
fun NotificationsScreen(vm: PartnerViewModel, openRoute: (String) -> Unit, openBooking: (String) -> Unit) {
    // Read once per composition, so the header's text and its button agree.
    val unread = vm.unreadNotifications
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        // Above the list, so the count and "mark all read" stay in view however far it scrolls.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Title("Bildirişlər")
                Note(if (unread > 0) "$unread oxunmamış" else "Hamısı oxunub")
            }
            // Shown only while something is unread; vm.act receives the request and the message to
            // confirm it with.
            if (unread > 0) TextButton(onClick = { vm.act("Hamısı oxundu.") { vm.api.markAllRead() } }) {
                Text("Hamısını oxunmuş et")
            }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.notifications.isEmpty()) item { Note("Bildiriş yoxdur.") }
            // The server sends them newest first; sorting again keeps that true whatever it sends.
            items(vm.notifications.sortedByDescending { it.createdAt ?: OffsetDateTime.MIN }, key = { it.id }) { n ->
                val owner = vm.propertyOf(n)
                Surface(
                    onClick = { NotificationTapAction(n, vm, owner, openRoute, openBooking)() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 1.dp,
                ) { NotificationRowContent(n, vm, owner)() }
            }
        }
    }
}
