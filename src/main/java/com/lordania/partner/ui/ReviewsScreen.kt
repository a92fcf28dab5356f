/*
 * Shows the partner's guest reviews in a scrolling list under a dark header with a back button and
 * the current property's name, or nothing if there is no property. ReviewsScreen reads the review
 * list from PartnerViewModel and hands each entry to ReviewCard. ReviewCard shows the rating,
 * author, details, text and any owner reply with its moderation status. When the review allows it,
 * the card keeps a local draft and sends it through vm.act and vm.replyToReview.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.Review
import com.lordania.partner.ui.theme.Brand
import java.util.Locale

/* ---------- Reviews ---------- */
@Composable fun ReviewsScreen(vm: PartnerViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        Row(Modifier.fillMaxWidth().background(Brand.primaryDark).statusBarsPadding().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { CircleBack() }
            Column {
                Text("Qonaq rəyləri", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text(vm.property?.name ?: "", color = Color.White.copy(.8f), fontSize = 12.sp)
            }
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (vm.reviews.isEmpty()) item { }
            // Keying by review id lets each card's remembered draft and editing flag stay with its
            // review when the list changes.
            items(vm.reviews, key = { it.id }) { r -> ReviewCard(vm, r) }
        }
    }
}

/**
 * Holds the reply draft and editing flag in remember, so both are lost when the card leaves
 * composition, for example when it scrolls far off screen.
 */
@Composable private fun ReviewCard(vm: PartnerViewModel, r: Review) {
    var reply by remember { mutableStateOf("") }
    var writing by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // head
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so
                // 8.0 shows as "8.0"; a null rating shows a dash.
                Text(r.rating?.let { String.format(Locale.ROOT, "%.1f", it) } ?: "—",
                    Modifier.clip(RoundedCornerShape(8.dp)).background(Brand.primary)
                        .padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.padding(4.dp))
                Column(Modifier.weight(1f)) {
                    Text(r.author ?: "Qonaq", fontWeight = FontWeight.Bold)
                    // Only the non-null parts are joined, so a null word with room "Deluxe" and
                    // code "AB12" gives "Deluxe · AB12"; if all three are null the line is empty.
                    Text(listOf(r.word, r.roomName, r.bookingCode).filterNotNull().joinToString(" · "),
                        color = Brand.muted, fontSize = 12.sp)
                }
                r.statusLabel?.let { Text(it, color = Brand.muted, fontSize = 11.sp) }
            }
            r.title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            // A null comment shows a fixed placeholder in the muted colour; otherwise the comment
            // text appears in the normal text colour.
            Text(r.comment ?: "Rəy moderator yoxlamasındadır — mətn dərc olunduqdan sonra görünəcək.",
                color = if (r.comment == null) Brand.muted else Brand.text)

            // This lambda parameter hides the draft state of the same name, so inside this block
            // reply is the saved owner reply, not the draft.
            r.ownerReply?.let { reply ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.soft).padding(10.dp)) {
                    // Three known status codes map to local labels; any other value is shown as it
                    // is, and a null status shows as empty text.
                    val st = when (r.ownerReplyStatus) {
                        "pending" -> "yoxlamada"; "rejected" -> "rədd edilib"; "published" -> "dərc olunub"; else -> r.ownerReplyStatus ?: ""
                    }
                    Text("Sizin cavabınız · $st", color = Brand.primaryDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(reply, fontSize = 13.sp)
                    r.ownerReplyRejectReason?.let { Text("Səbəb: $it", color = Brand.danger, fontSize = 12.sp) }
                }
            }
            // The reply controls appear only when canReply is set; the button text depends on
            // whether an owner reply already exists.
            if (r.canReply) {
                if (!writing) Button(onClick = { writing = true }) {
                    Text(if (r.ownerReply != null) "Cavabı redaktə et" else "Cavab yaz")
                }
                else {
                    // take(1500) cuts typed or pasted input to at most 1500 characters.
                    OutlinedTextField(reply, { reply = it.take(1500) }, Modifier.fillMaxWidth(),
                        label = { Text("Cavabınız") }, minLines = 3)
                    Text("Cavab LORDANIA moderatoru yoxladıqdan sonra dərc olunur.", color = Brand.muted, fontSize = 11.sp)
                    Spacer(Modifier.height(2.dp))
                    // Closes the editor before sending; vm.act gets a confirmation message and a
                    // lambda that passes this review and the draft to replyToReview.
                    Button(onClick = { writing = false; vm.act("Cavabınız yoxlamaya göndərildi.") { vm.replyToReview(r, reply) } },
                        enabled = reply.trim().length >= 5) { Text("Göndər") }
                }
            }
        }
    }
}
