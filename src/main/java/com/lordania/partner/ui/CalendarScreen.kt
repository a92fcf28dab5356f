/*
 * Shows a property's rooms over a WINDOW-day span, one row per room and night with its price and
 * free units. The data is fetched from the API whenever the property, the span's first day or a
 * reload counter changes. Tapping a night lists the bookings from the view model that stay in that
 * room that night, and each one opens its booking page. Above the rooms, BulkChange applies one
 * price and/or closed state to chosen rooms over a typed date range, then bumps the counter so the
 * span is read again.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lordania.partner.data.ApiException
import com.lordania.partner.data.Calendar
import com.lordania.partner.data.Labels
import com.lordania.partner.data.bakuToday
import com.lordania.partner.ui.theme.Brand
import java.time.LocalDate

/** Days the calendar shows at once; the arrows move by as many. */
private const val WINDOW = 7L

@Composable
fun CalendarScreen(vm: PartnerViewModel, openBooking: (String) -> Unit) {
    // The span starts on Baku's today and moves only when the arrows are used.
    var from by remember { mutableStateOf(bakuToday()) }
    // Bumped after a bulk change so the calendar is read again from the server.
    var version by remember { mutableIntStateOf(0) }
    // cal keeps the last good result. A failed fetch sets error but leaves the previous calendar
    // visible under the message.
    var cal by remember { mutableStateOf<Calendar?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The open night is a (room id, day) pair. Tapping the same row again closes it, and tapping
    // another row moves it there.
    var night by remember { mutableStateOf<Pair<String, LocalDate>?>(null) }
    // A change in any of the three keys cancels a running fetch and starts a new one for the
    // current values.
    LaunchedEffect(vm.propertyId, from, version) {
        // A successful load also clears an earlier error.
        try { cal = vm.api.calendar(vm.propertyId, from, WINDOW.toInt()); error = null }
        catch (e: ApiException) { error = e.message }
    }
    Column(Modifier.fillMaxSize().background(Brand.soft).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        error?.let { Note(it, Brand.danger) }
        // Nothing below the error appears until a calendar has loaded once.
        val c = cal ?: return@Column
        Title("${c.propertyName ?: ""} · ${Labels.propertyType(c.propertyType)}")
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ from = from.minusDays(WINDOW) }) { Text("‹ Əvvəlki") }
            // The range is inclusive: a span from day D ends on D plus WINDOW − 1, e.g. with
            // WINDOW at 7, starting on the 1st ends on the 7th.
            Text("$from – ${from.plusDays(WINDOW - 1)}", Modifier.weight(1f), textAlign = TextAlign.Center)
            TextButton({ from = from.plusDays(WINDOW) }) { Text("Növbəti ›") }
        }
        // Bumping version makes the effect above fetch the same span again.
        BulkChange(vm, c) { version++ }
        c.rooms.forEach { r ->
            Card {
                Title(r.title)
                Note("${r.units} otaq · əsas qiymət ${fmt(r.basePrice)} AZN")
                r.days.forEach { d ->
                    val here = r.id to d.day
                    // The whole row is tappable. here is compared by value because Pair is a data
                    // class.
                    Row(Modifier.fillMaxWidth().clickable { night = if (night == here) null else here }) {
                        Text("${d.day}", Modifier.weight(1f))
                        Text("${fmt(d.price)} AZN", Modifier.weight(1f))
                        // The colour depends only on available: zero is shown as danger, anything
                        // else as success.
                        Text(if (d.closed) "Bağlı" else "${d.available}/${d.units} boş",
                            color = if (d.available == 0) Brand.danger else Brand.success)
                    }
                    if (night == here) {
                        // Bookings come from the view model's list, filtered by this room's id and
                        // by staysOn for this day.
                        val staying = vm.bookings.filter { it.roomId == r.id && it.staysOn(d.day) }
                        if (staying.isEmpty()) Note("Bu gecə qalan rezervasiya yoxdur.")
                        staying.forEach { b ->
                            TextButton({ openBooking(b.id) }) { Text("${b.code ?: ""} · ${b.guestName}") }
                        }
                    }
                }
            }
        }
    }
}

/** The same price and/or closed state for the chosen rooms over a date range. */
@Composable
private fun BulkChange(vm: PartnerViewModel, c: Calendar, reload: () -> Unit) {
    // The chosen room ids are keyed on the property id, so they reset when the calendar shows
    // another property.
    val rooms = remember(c.propertyId) { mutableStateListOf<String>() }
    // Both dates start as today in the yyyy-MM-dd text that LocalDate.parse reads back.
    var fromText by remember { mutableStateOf(bakuToday().toString()) }
    var toText by remember { mutableStateOf(bakuToday().toString()) }
    var price by remember { mutableStateOf("") }
    var closed by remember { mutableStateOf<Boolean?>(null) }
    // Text that doesn't parse gives null, which disables the button rather than throwing.
    val start = runCatching { LocalDate.parse(fromText.trim()) }.getOrNull()
    val end = runCatching { LocalDate.parse(toText.trim()) }.getOrNull()
    val p = price.toDoubleOrNull()
    // A typed price must be positive; an empty one leaves prices as they are, so then only
    // closing or opening is sent.
    val priceOk = if (price.isBlank()) closed != null else p != null && p > 0
    Card {
        Title("Toplu dəyişiklik")
        ChipRow {
            // remove returns false when the id was absent, and then it is added, so each chip
            // toggles its room.
            c.rooms.forEach { r -> CatChip(r.name, r.id in rooms) { if (!rooms.remove(r.id)) rooms.add(r.id) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(fromText, { fromText = it }, Modifier.weight(1f), singleLine = true,
                label = { Text("Başlanğıc") })
            OutlinedTextField(toText, { toText = it }, Modifier.weight(1f), singleLine = true, label = { Text("Son") })
        }
        OutlinedTextField(price, { price = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Qiymət (AZN)") })
        ChipRow {
            // The two chips form a three-way choice: close, open, or leave as is (null). Tapping
            // the chosen chip again returns to null.
            CatChip("Bağla", closed == true) { closed = if (closed == true) null else true }
            CatChip("Aç", closed == false) { closed = if (closed == false) null else false }
        }
        // The non-null assertions rely on the enabled check below, which needs the property id, at
        // least one room, both dates parsed with start not after end, and priceOk. reload runs
        // only after updateCalendar returns, inside the same act block.
        Button(onClick = {
            vm.act("Təqvim yeniləndi.") {
                vm.api.updateCalendar(c.propertyId!!, rooms.toList(), start!!, end!!, closed, p); reload()
            }
        }, enabled = c.propertyId != null && rooms.isNotEmpty() && start != null && end != null &&
            !start.isAfter(end) && priceOk) { Text("Tətbiq et") }
    }
}
