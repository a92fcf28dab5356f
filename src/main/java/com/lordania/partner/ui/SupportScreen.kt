/*
 * Lists the partner's support requests under a new-request form, and swaps that list for one
 * request's conversation when a row is tapped. SupportScreen holds which request is open. A
 * non-null id shows TicketView and null shows the list. The header's back and the system back both
 * close an open request before they leave the screen. The list is fetched whenever no request is
 * open, and TicketView fetches its request again after each reply, so the statuses shown in either
 * place come from the server. Rows and message headers join their optional fields with " · " and
 * drop the missing ones.
 */
package com.lordania.partner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.Labels
import com.lordania.partner.data.SupportMessage
import com.lordania.partner.data.SupportTicket
import com.lordania.partner.ui.theme.Brand

/** The partner's support requests and the form for a new one; a chosen request opens in place. */
@Composable
fun SupportScreen(vm: PartnerViewModel, onBack: () -> Unit) {
    // Id of the request shown in place; null means the list is showing. TicketView appears only
    // after this is set, either from a row or from the form's callback.
    var open by remember { mutableStateOf<String?>(null) }
    var tickets by remember { mutableStateOf<List<SupportTicket>>(emptyList()) }
    var failed by remember { mutableStateOf<String?>(null) }
    // The form's state lives here so that it survives opening a request and coming back.
    val writing = remember { mutableStateOf(false) }
    val subject = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<String?>(null) }
    val bookingCode = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Reloaded on each return to the list, so a reply's new status shows there.
    LaunchedEffect(open) {
        // Runs on the first composition and on every change of open, and does nothing while a
        // request is open. On failure only the message is set and the old list stays, so a failed
        // reload still shows the last tickets under the error.
        if (open == null) runCatching { vm.api.supportTickets() }
            .onSuccess { tickets = it; failed = null }.onFailure { failed = it.message }
    }
    // Enabled only while a request is open, so the system back closes that request first. With the
    // list showing, back passes to whatever handles it beyond this screen.
    BackHandler(open != null) { open = null }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PageHeader("Dəstək", null) { if (open != null) open = null else onBack() }
        // Copied into a local because a delegated var cannot be smart-cast to non-null.
        val id = open
        if (id != null) TicketView(vm, id)
        else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                // The second argument is true only when the chosen category is "booking". The `{
                // open = it }` callback lets the form open a request by its id.
                SupportListItem(writing, category.value == "booking", subject, category, bookingCode, message,
                    error, scope, vm, { open = it }, busy)
            }
            failed?.let { item { Note(it, Brand.danger) } }
            // Also shows while the first load is still pending, because the list starts empty. If
            // the first load fails, both notes show.
            if (tickets.isEmpty()) item { Note("Hələ müraciət yoxdur.") }
            // Keyed by id, so ids must be unique: a lazy list throws when two items share a key.
            items(tickets, key = { it.id }) { t -> TicketRow(t) { open = t.id } }
        }
    }
}

@Composable
private fun TicketRow(t: SupportTicket, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick)) {
        Card {
            Title(t.subject)
            // listOfNotNull drops missing parts before joining. For example, a ticket with code
            // "A" and no category shows just "A", with no separator left over.
            Note(listOfNotNull(t.code, t.category?.let(::catLabel)).joinToString(" · "))
            Note(listOfNotNull(Labels.support(t.status), t.updatedAt?.let(::stamp)).joinToString(" · "), Brand.primary)
        }
    }
}

/** One request: its messages, oldest first, and a reply box. */
@Composable
private fun TicketView(vm: PartnerViewModel, id: String) {
    var ticket by remember { mutableStateOf<SupportTicket?>(null) }
    var messages by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    var failed by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf("") }
    // Keyed on id and reload, so bumping reload after a reply fetches the request and its messages
    // again. The call returns both as a pair, which onSuccess unpacks.
    LaunchedEffect(id, reload) {
        runCatching { vm.api.ticket(id) }
            .onSuccess { (t, m) -> ticket = t; messages = m; failed = null }.onFailure { failed = it.message }
    }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list whatever height the reply row leaves, which keeps that row
        // pinned at the bottom.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ticket?.let { t ->
                item {
                    Card {
                        Title(t.subject)
                        Note(listOfNotNull(t.code, t.category?.let(::catLabel), Labels.support(t.status)).joinToString(" · "))
                    }
                }
            }
            failed?.let { item { Note(it, Brand.danger) } }
            items(messages, key = { it.id }) { Bubble(it) }
        }
        // The reply box stays below the list, so it is at hand however long the conversation is.
        Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            // Input longer than 4000 characters is cut to its first 4000, so a long paste is
            // truncated rather than refused.
            OutlinedTextField(text, { text = it.take(4000) }, Modifier.weight(1f), label = { Text("Cavabınız") })
            Button(
                onClick = {
                    val body = text
                    vm.act("Mesajınız göndərildi.") { vm.api.replyTicket(id, body); text = ""; reload++ }
                },
                enabled = text.isNotBlank(),
            ) { Text("Göndər") }
        }
    }
}

/** Staff replies stand on the left in the brand's tint, the partner's own on the right in white. */
@Composable
private fun Bubble(m: SupportMessage) {
    Column(
        Modifier.fillMaxWidth().padding(start = if (m.staff) 0.dp else 32.dp, end = if (m.staff) 32.dp else 0.dp)
            .clip(RoundedCornerShape(12.dp)).background(if (m.staff) Brand.primary.copy(.1f) else Color.White)
            .padding(10.dp),
    ) {
        // The author falls back to "Dəstək" for staff or "Siz" otherwise, so the first part is
        // never null. Without createdAt the line holds just the author.
        Text(listOfNotNull(m.author ?: if (m.staff) "Dəstək" else "Siz", m.createdAt?.let(::stamp)).joinToString(" · "),
            color = if (m.staff) Brand.primary else Brand.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(m.body, color = Brand.text, fontSize = 14.sp)
    }
}
