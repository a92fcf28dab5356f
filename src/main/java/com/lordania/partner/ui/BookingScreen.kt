/*
 * Shows one booking on tabbed pages: guest details, the booked room, the terms with the partner's
 * actions, the guest's history, and the chat with the guest. The booking is taken from the view
 * model's lists on each recomposition. It is fetched from the API once only when those lists lack
 * it at first composition. Actions run through vm.act with the API call passed in. The Messages
 * tab replaces the scrolling card column with a chat that loads the thread, scrolls to the newest
 * message and sends new ones.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.Booking
import com.lordania.partner.data.Json2
import com.lordania.partner.data.Labels
import com.lordania.partner.data.Message
import com.lordania.partner.ui.theme.Brand
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import androidx.compose.material3.Tab as TabItem

/* ---------- Booking detail: chat/{id} opens it on the Messages tab ---------- */
@Composable fun BookingScreen(vm: PartnerViewModel, id: String, tab: Tab, onBack: () -> Unit) {
    // Holds the fallback fetch: null while not tried or still running, then a success or a
    // failure.
    var fetched by remember { mutableStateOf<Result<Booking>?>(null) }
    // Keyed on id, so the fetch runs at most once per booking and is skipped when the lists
    // already hold it. A thrown error is kept as a failed Result rather than propagated.
    LaunchedEffect(id) { if (vm.findBooking(id) == null) fetched = runCatching { vm.api.booking(id) } }
    // Read from vm's lists on every recomposition, so the quiet refresh after an action shows here;
    // the fetched copy only covers a booking the lists don't (yet) hold.
    val b = vm.findBooking(id) ?: fetched?.getOrNull()
    // rememberSaveable keeps the chosen tab across configuration changes. The tab argument only
    // sets where it starts.
    var current by rememberSaveable { mutableStateOf(tab) }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        // Until the booking is known, the header shows a fixed title with no subtitle. After that
        // it shows the guest's name and "code · status", and a null code leaves just the status
        // label.
        PageHeader(b?.guestName ?: "Rezervasiya", b?.let { listOfNotNull(it.code, Labels.status(it)).joinToString(" · ") }, onBack)
        // The selected index is the enum's ordinal. That matches the row's order because the row
        // is built from the same Tab.entries list.
        ScrollableTabRow(current.ordinal, edgePadding = 0.dp) {
            Tab.entries.forEach { t ->
                TabItem(current == t, { current = t }, text = { Text(t.label) }, icon = { Icon(t.icon, null) })
            }
        }
        // With no booking yet, the body shows the fetch error in red. Otherwise it shows a waiting
        // note, both while fetching and when no fetch was needed.
        if (b == null) {
            Box(Modifier.padding(16.dp)) {
                fetched?.exceptionOrNull()?.let { Note(it.message ?: "", Brand.danger) } ?: Note("Yüklənir…")
            }
            return@Column
        }
        // The chat needs the full remaining height for its own list and input row, so it returns
        // before the scrolling column is built.
        if (current == Tab.Messages) { Chat(vm, b); return@Column }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when (current) {
                Tab.Personal -> Card {
                    Line("Qonaq", b.guestName)
                    Line("Qonaq kodu", b.guestCode)
                    Line("Səviyyə", Labels.guestTier(b.guestStatus))
                    Line("Ölkə", b.guestCountry)
                    // Known bookingFor codes get labels, any other value is shown as sent, and
                    // null drops the line.
                    Line("Kimin üçün", when (b.bookingFor) { "self" -> "Özü üçün"; "other" -> "Başqası üçün"; else -> b.bookingFor })
                    Line("Əsas qonaq", b.mainGuestName)
                    // This line is always shown, even when both counts are zero (as "0 / 0"),
                    // because the built string is never null.
                    Line("Böyüklər / uşaqlar", "${b.adults} / ${b.children}")
                    Line("Gəliş vaxtı", b.arrival)
                    Line("Xüsusi istəklər", b.specialRequests)
                }
                // The room is fetched only when this tab is shown, keyed on roomId. A null roomId
                // makes load throw, and Fetch then shows that message instead of the room.
                Tab.Room -> Fetch(b.roomId, { vm.api.room(b.roomId ?: error("Otaq göstərilməyib.")) }) { r ->
                    Card {
                        Title(r.name)
                        r.label?.let { Note(it) }
                        Line("Tutum", r.capacity?.let { "$it nəfər" })
                        Line("Otaq sayı", r.units)
                        Line("Sahə", r.sizeSqm?.let { "${fmt(it)} m²" })
                        // Empty bed or amenity lists join to an empty string, which ifEmpty turns
                        // into null so that Line hides the row.
                        Line("Çarpayılar", r.beds.joinToString(", ").ifEmpty { null })
                        Line("İmkanlar", r.amenities.joinToString(", ").ifEmpty { null })
                        r.description?.let { Text(it, fontSize = 13.sp) }
                    }
                }
                Tab.Booking -> Terms(vm, b)
                Tab.History -> Card { GuestHistoryView(vm, b.guestCode) }
                // This branch is listed so the when covers every tab. Messages already returned
                // above.
                Tab.Messages -> Unit
            }
        }
    }
}

/**
 * Two-digit day and month followed by the four-digit year, separated by dots.
 */
private val dayFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** A label and its value on one line; a missing value leaves the line out. */
@Composable private fun Line(label: String, value: Any?) {
    // Any non-null value is printed through a string template, so numbers and text both work. Only
    // null hides the row, so callers turn values they want hidden into null first.
    if (value != null) Row {
        Text(label, Modifier.weight(1f), color = Brand.muted, fontSize = 13.sp)
        Text("$value", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Loads once per key; shows the wait, then the error or the loaded value. */
@Composable private fun <T> Fetch(key: Any?, load: suspend () -> T, show: @Composable (T) -> Unit) {
    // remember(key) starts a fresh null result when the key changes, so an old value is not shown
    // while the new load runs.
    var result by remember(key) { mutableStateOf<Result<T>?>(null) }
    // runCatching turns any throw from load, API error or not, into a failure that is shown below.
    LaunchedEffect(key) { result = runCatching { load() } }
    // onSuccess and onFailure return the same Result. The chain is therefore null only before
    // anything has loaded, which is exactly when the waiting note shows.
    result?.onSuccess { show(it) }?.onFailure { Note(it.message ?: "", Brand.danger) } ?: Note("Yüklənir…")
}

@Composable private fun Terms(vm: PartnerViewModel, b: Booking) {
    // Each action's toast is the server's own message when it sends one.
    fun action(done: String, call: suspend (String) -> JsonObject) = vm.act(done) { Json2.str(call(b.id)["message"]) }
    Card {
        Line("Giriş", b.checkIn.format(dayFormat))
        Line("Çıxış", b.checkOut.format(dayFormat))
        Line("Gecə", b.nights)
        Line("Otaq", b.roomName)
        Line("Otaq sayı", b.roomsCount)
        Line("Gecəlik qiymət", b.pricePerNight?.let { "${fmt(it)} AZN" })
        // A zero or negative discount counts as none and hides the row.
        Line("Endirim", b.discountPercent?.takeIf { it > 0 }?.let { "${fmt(it)}%" })
        Line("Komissiya", b.commissionPercent?.let { "${fmt(it)}%" })
        Line("Cəmi", b.totalAmount?.let { "${fmt(it)} AZN" })
        Line("Yaradılıb", b.createdAt?.let(::stamp))
    }
    // Each button appears only while the booking's state allows that action, and confirming is
    // offered only for a pending status.
    if (b.status == "pending") Button({ action("Rezervasiya təsdiqləndi.", vm.api::confirm) }, Modifier.fillMaxWidth()) { Text("Təsdiqlə") }
    if (b.canMarkArrived) Button({ action("Qonağın gəlişi qeyd olundu.", vm.api::markArrived) }, Modifier.fillMaxWidth()) {
        Text("Gəldi kimi qeyd et")
    }
    if (b.canMarkNoShow) OutlinedButton({ action("Gəlmədi kimi qeyd olundu.", vm.api::markNoShow) }, Modifier.fillMaxWidth()) {
        Text("Gəlmədi kimi qeyd et")
    }
    // Only active bookings offer a cancel request. The partner only asks, and the card's note says
    // the admin does the cancelling.
    if (b.isActive) CancelRequest(vm, b)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun CancelRequest(vm: PartnerViewModel, b: Booking) {
    // All form state is plain remember, so leaving the screen drops an unfinished request.
    var open by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    if (!open) OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text("Ləğv istə", color = Brand.danger) }
    else Card {
        Title("Ləğv müraciəti")
        Note("Rezervasiyanı Admin ləğv edir; səbəbi seçin.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a chip selects its code. Tapping the chosen chip again keeps it, so a reason
            // can be changed but not cleared.
            Labels.cancelReasons.forEach { (code, label) -> CatChip(label, reason == code) { reason = code } }
        }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Qeyd (istəyə bağlı)") })
        // Sending requires a reason. The click collapses the card before the request runs, and a
        // note that is blank after trimming is passed as null.
        Button(
            onClick = {
                open = false
                vm.act("") { vm.api.requestCancel(b.id, reason, note.trim().ifEmpty { null }) }
            },
            enabled = reason != null,
        ) { Text("Müraciəti göndər") }
    }
}

/* ---------- The booking's chat ---------- */
@Composable private fun Chat(vm: PartnerViewModel, b: Booking) {
    // list holds the thread sorted oldest first, error holds the load failure's message, and text
    // holds the draft.
    var list by remember { mutableStateOf<List<Message>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    val state = rememberLazyListState()
    // Messages without a time sort as OffsetDateTime.MIN, so they come before every dated message.
    suspend fun load() {
        list = vm.api.messages(b.id).sortedBy { it.createdAt ?: OffsetDateTime.MIN }
    }
    // Loaded once per booking id. A failure leaves the list empty, shows its message, and skips
    // the refresh below.
    LaunchedEffect(b.id) {
        error = runCatching { load() }.exceptionOrNull()?.message
        // Reading marks the guest's messages read on the server; a quiet refresh lets the unread
        // counts (inbox, home) follow.
        if (error == null && b.unread > 0) vm.refresh(quiet = true)
    }
    // Keyed on the size, so the list jumps to the newest message after the first load and after
    // any reload that changes the count. A reload that returns the same count does not scroll.
    LaunchedEffect(list.size) { if (list.isNotEmpty()) state.scrollToItem(list.lastIndex) }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height above the input row.
        LazyColumn(Modifier.weight(1f), state, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            error?.let { item { Note(it, Brand.danger) } }
            if (list.isEmpty() && error == null) item { Note("Hələ mesaj yoxdur.") }
            // Keying rows by message id keeps each row's identity when a reload after sending
            // extends or reorders the list.
            items(list, key = { it.id }) { m ->
                // The partner's own messages stand on the right in the brand colour, the guest's on the left.
                Box(Modifier.fillMaxWidth(), contentAlignment = if (m.mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    // Bubbles are capped at 280dp, so long messages wrap instead of spanning the
                    // whole row.
                    Column(Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (m.mine) Brand.primary else Color.White).padding(10.dp)) {
                        Text(m.text, color = if (m.mine) Color.White else Brand.text)
                        m.createdAt?.let { Text(stamp(it), color = if (m.mine) Color.White.copy(.8f) else Brand.muted, fontSize = 11.sp) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { Text("Mesaj") }, maxLines = 4)
            // The draft is copied at the tap, so the message sent is the one on screen at that
            // moment. The field is cleared only after sendMessage returns, so a send that throws
            // leaves the draft in place.
            IconButton(
                onClick = {
                    val sent = text
                    vm.act("") {
                        vm.api.sendMessage(b.id, sent)
                        // Marked stale at once, so an inbox opened before the reload ends still refetches it.
                        vm.touchThread(b.id)
                        text = ""
                        // The thread is reloaded from the server rather than appended locally, so
                        // the list shows what was actually stored.
                        load()
                    }
                },
                enabled = text.isNotBlank(),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Göndər", tint = if (text.isBlank()) Brand.muted else Brand.primary) }
        }
    }
}
