/*
 * Lists the chosen property's bookings grouped into guests, and lets the user filter them by name
 * or guest code. GuestsScreen groups vm.bookings into cards. Each GuestCard links every booking in
 * its group to openBooking. GuestHistoryView fetches one guest's history from vm.api, and only
 * after the card's history button is pressed. The search query survives recreation through
 * rememberSaveable, while each card's shown-history flag lives only in composition.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lordania.partner.data.Booking
import com.lordania.partner.data.GuestHistory
import com.lordania.partner.data.Labels
import com.lordania.partner.ui.theme.Brand

/** The selected property's guests, one entry per guest code (a booking without one by its name). */
@Composable
fun GuestsScreen(vm: PartnerViewModel, openBooking: (String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    // Trimmed so stray spaces don't hide every guest; an empty q matches every guest, because
    // contains("") is true.
    val q = query.trim()
    // Bookings with the same guestCode form one group, and a booking without a code groups by
    // guestName, so two code-less bookings named "Anar" become one card. The filter checks only
    // the group's first booking, ignoring case.
    val guests = vm.bookings.groupBy { it.guestCode ?: it.guestName }.values
        .filter { bs -> bs[0].guestName.contains(q, true) || bs[0].guestCode?.contains(q, true) == true }
    LazyColumn(
        Modifier.fillMaxSize().background(Brand.soft),
        contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(),
                label = { Text("Ad və ya qonaq kodu") }, singleLine = true)
        }
        if (guests.isEmpty()) item { Note("Qonaq tapılmadı.") }
        // The key repeats the grouping key, so each card keeps its own remembered state, such as
        // an opened history, while the list filters or refreshes.
        items(guests, key = { it[0].guestCode ?: it[0].guestName }) { GuestCard(vm, it, openBooking) }
    }
}

@Composable
private fun GuestCard(vm: PartnerViewModel, bookings: List<Booking>, openBooking: (String) -> Unit) {
    // The first booking supplies the guest's name, code, tier and country for the whole card.
    val g = bookings[0]
    // The history costs two requests, so it loads only when asked for.
    var showHistory by remember { mutableStateOf(false) }
    Card {
        Title(g.guestName)
        // Absent parts are dropped before joining, so a guest with only a country shows just that,
        // with no stray separators.
        Note(listOfNotNull(g.guestCode, Labels.guestTier(g.guestStatus), g.guestCountry).joinToString(" · "))
        bookings.forEach { b ->
            Text("${b.code ?: b.id} · ${b.checkIn} – ${b.checkOut} · ${Labels.status(b)}",
                Modifier.clickable { openBooking(b.id) }, color = Brand.primary)
        }
        // A guest without a code gets no button and goes straight to GuestHistoryView, which then
        // shows only its no-code note; with a code, the button flips showHistory and the history
        // takes its place.
        if (g.guestCode != null && !showHistory) TextButton({ showHistory = true }) { Text("Tarixçə") }
        else GuestHistoryView(vm, g.guestCode)
    }
}

/** The guest's bookings at all of the partner's properties, as the server counts them. */
@Composable
fun GuestHistoryView(vm: PartnerViewModel, code: String?) {
    // Without a code there is nothing to ask the server for, so the note returns early and no
    // request starts.
    if (code == null) return Note("Qonaq kodu yoxdur, tarixçə göstərilə bilməz.")
    // The state starts at null, meaning loading, and the request restarts when code changes;
    // runCatching turns a failure into a Result so the when below can show its message.
    val state by produceState<Result<GuestHistory?>?>(null, code) {
        value = runCatching { vm.api.guestHistory(code) }
    }
    val h = state?.getOrNull()
    when {
        state == null -> Note("Yüklənir…")
        // h is null both on failure and when the server returns no history; the exception's
        // message tells the two apart, falling back to the no-history note.
        h == null -> Note(state?.exceptionOrNull()?.message ?: "Bu qonağın tarixçəsi yoxdur.")
        else -> {
            Title("Tarixçə")
            Note("Rezervasiya: ${h.bookings} · Tamamlanıb: ${h.completed} · " +
                "Ləğv: ${h.cancelled} · Gəlmədi: ${h.noShows}", Brand.text)
            h.items.forEach { s ->
                Note("${s.code ?: "—"} · ${s.propertyName ?: "—"} · ${s.checkIn} – ${s.checkOut} · " +
                    Labels.status(if (s.noShow) "no_show" else s.status))
            }
        }
    }
}
