package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lordania.partner.ui.theme.Brand
import kotlinx.coroutines.flow.first

/* ---------- Inbox: the selected property's booking chats ---------- */
@Composable fun InboxScreen(vm: PartnerViewModel, openChat: (String) -> Unit) {
    val bookings = vm.bookings
    // Keyed on the bookings, so a refresh (a thread just read, another property chosen) loads the
    // threads still missing; coming back from a chat runs it again for the thread it touched.
    // loadThreads skips while a load runs, so it waits for that one to end first.
    LaunchedEffect(bookings) {
        snapshotFlow { vm.threadsLoading }.first { !it }
        vm.loadThreads()
    }
    val unread = bookings.filter { it.unread > 0 }
    val read = bookings.filter { it.unread == 0 && (vm.threads[it.id]?.count ?: 0) > 0 }
        .sortedByDescending { vm.threads[it.id]?.last?.createdAt }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        if (vm.threadsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (unread.isEmpty() && read.isEmpty() && !vm.threadsLoading) item { Note("Hələ mesaj yoxdur.") }
            items(unread + read, key = { it.id }) { b ->
                val t = vm.threads[b.id]
                Box(Modifier.clickable { openChat(b.id) }) {
                    Card {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(b.guestName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // An unread thread shows only its count: a thread loaded earlier may be stale.
                            if (b.unread > 0) Badge(containerColor = Brand.accent, contentColor = Color.White) { Text("${b.unread} yeni") }
                            else t?.last?.createdAt?.let { Note(stamp(it)) }
                        }
                        Note(b.code ?: "")
                        if (b.unread == 0 && t != null) {
                            Text(t.last?.text ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Note("${t.count} mesaj")
                        }
                    }
                }
            }
        }
    }
}
