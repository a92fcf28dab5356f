/*
 * Renders a support-request composer that is either a single button or an expanded form card.
 * Every field lives in caller-owned MutableState, so a draft survives recomposition and the caller
 * can observe or reset it. Sending runs on the given scope: it validates the trimmed subject,
 * message and booking code, then gets a thread id either from a locally built Thread in demo mode
 * or from vm.createThread. It passes that id to open, clears the form and collapses it. A
 * failure's message goes to error, and busy is always released at the end.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.ui.theme.Brand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ──────────────────────────────────────────────────────────────────────
// Müraciətlər — form for writing a new support request.
// ──────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SupportListItem(
    writing: MutableState<Boolean>,
    needsBooking: Boolean,
    subject: MutableState<String>,
    category: MutableState<String?>,
    bookingCode: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    vm: PartnerViewModel,
    open: (String) -> Unit,
    busy: MutableState<Boolean>,
) {
    // Cancel only sets writing to false and leaves the fields as they are, so reopening the form
    // shows the previous draft.
    if (!writing.value) {
        Button(
            onClick = { writing.value = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("+ Yeni müraciət (seçilmiş flyer)") }
    } else Card {
        Title("Yeni müraciət")
        // Input is cut off rather than rejected: pasting 160 characters keeps the first 150.
        OutlinedTextField(
            value = subject.value,
            onValueChange = { subject.value = it.take(150) },
            label = { Text("Mövzu") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            "Hansı bölmə ilə bağlıdır?",
            color = Brand.muted,
            fontSize = 13.sp
        )
        // A chip is shown as selected when its slug equals category.value. Tapping any chip sets
        // that slug, so once a category is picked, none of these chips can set it back to null.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for ((slug, label) in CATEGORIES) CatChip(
                label,
                category.value == slug
            ) { category.value = slug }
        }
        if (needsBooking) {
            OutlinedTextField(
                value = bookingCode.value,
                onValueChange = { bookingCode.value = it.take(20) },
                label = { Text("Booking kodu (məs. TV-6471)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it.take(4000) },
            label = { Text("Mesaj") },
            singleLine = false,
            minLines = 4,
            modifier = Modifier.fillMaxWidth()
        )
        // The note shows the message from the last failed send. The next send clears it before it
        // starts.
        error.value?.let { Note(it, Brand.danger) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { writing.value = false }) { Text("Ləğv et") }
            // busy is set before launch, so the send button is disabled at once and a double tap
            // cannot start a second send.
            Button(
                onClick = {
                    busy.value = true; error.value = null
                    scope.launch {
                        try {
                            val s = subject.value.trim()
                            val b = message.value.trim()
                            // These checks repeat the button's enabled condition. They throw so
                            // that the catch below turns the message into the error text.
                            if (s.isBlank() || b.isBlank()) throw IllegalStateException("Mövzu və mesaj tələb olunur.")
                            if (needsBooking && bookingCode.value.isBlank()) throw IllegalStateException("Kod tələb olunur.")
                            // The trimmed code, or null when it is blank. For example, "  TV-6471
                            // " becomes "TV-6471" and "   " becomes null.
                            val codeOverride = bookingCode.value.trim().takeIf { it.isNotBlank() }
                            if (vm.isDemoMode) {
                                val booking = if (needsBooking) codeOverride ?: "—" else null
                                val slug = category.value ?: "other"
                                // Example: booking "TV-6471" and body "Salam" give "[BookingRef:
                                // TV-6471]\n\nSalam".
                                val merged = if (booking != null) "[BookingRef: $booking]\n\n$b" else b
                                // The id is "d" plus the current time in milliseconds. The subject
                                // is prefixed with catLabel of the slug, which falls back to
                                // "other" when no category was picked. Only t.id is used after
                                // this.
                                val t = Thread(id = "d" + System.currentTimeMillis(), subject = "[${catLabel(slug)}] $s", status = "open", has_unread_admin = false, last_message_at = "now", created_at = "now", last_message_preview = merged)
                                open(t.id)
                            } else {
                                // The call runs inside the coroutine, and any exception it throws
                                // ends up in the catch below.
                                val created = vm.createThread(
                                    CreateThreadInput(
                                        subject = s,
                                        body = b,
                                        category = category.value,
                                        booking_code = codeOverride
                                    )
                                )
                                open(created.id)
                            }
                            // The reset runs only when the send succeeds, so a failed send keeps
                            // the draft for another try.
                            message.value = ""; subject.value = ""; category.value = null
                            bookingCode.value = ""; writing.value = false
                        } catch (e: Throwable) {
                            // When the exception has no message, error becomes null and no note is
                            // shown.
                            error.value = e.message
                        } finally {
                            // The finally block runs on success and on failure alike, so the
                            // button is enabled again either way.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && subject.value.isNotBlank() && message.value.isNotBlank() && (!needsBooking || bookingCode.value.isNotBlank())
            ) { Text("Göndər") }
        }
    }
}
