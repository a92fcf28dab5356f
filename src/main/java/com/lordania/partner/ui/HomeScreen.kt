/*
 * Builds the dashboard for one day chosen among today and the next two days, counted from
 * bakuToday(). HomeScreen flattens three filtered views of vm.bookings into one list of DayRow
 * headings and booking rows, and shows them in a LazyColumn. The list's first item,
 * HomeScreenItem, receives the same day state that HomeScreen reads. segmentedButtonOptions writes
 * a picked index into such a MutableIntState, and StatTile draws a counter. Changing the day
 * recomposes and rebuilds every row.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.Booking
import com.lordania.partner.data.Labels
import com.lordania.partner.data.bakuToday
import com.lordania.partner.ui.theme.Brand

/** The dashboard: the tiles and day choice, then the chosen day's arrivals, departures and stays. */
@Composable
fun HomeScreen(
    vm: PartnerViewModel,
    openBooking: (String) -> Unit,
    openReviews: () -> Unit,
    openInbox: () -> Unit,
    openNotifications: () -> Unit,
) {
    // Holds the offset in days, 0 to 2, and is saved across recreation; it starts at 0, today.
    val day = rememberSaveable { mutableIntStateOf(0) }
    // For example, offset 2 gives the date two days after bakuToday().
    val date = bakuToday().plusDays(day.intValue.toLong())
    // Each section yields a heading with its count, then one row per matching booking. For
    // example, 2 arrivals and 1 departure give "Gələnlər (2)", two rows, "Gedənlər (1)", one row,
    // then "Qalanlar (0)"; a heading shows even when its section is empty.
    val rows = listOf<Pair<String, (Booking) -> Boolean>>(
        "Gələnlər" to { it.arrivesOn(date) },
        "Gedənlər" to { it.leavesOn(date) },
        "Qalanlar" to { it.staysOn(date) },
    ).flatMap { (heading, on) ->
        val list = vm.bookings.filter(on)
        // A heading row has no booking, so its key ends in "/null" and stays unique through the
        // section name.
        listOf(DayRow(heading, "$heading (${list.size})")) + list.map { DayRow(heading, it.guestName, it) }
    }
    LazyColumn(Modifier.fillMaxSize().background(Brand.soft), contentPadding = PaddingValues(bottom = 16.dp)) {
        // Passing the MutableIntState itself, not its value, lets the day choice inside this item
        // change the day.
        item { HomeScreenItem(vm, openInbox, openReviews, openNotifications, day) }
        // A booking can both arrive and stay on a day, so the key includes its section.
        items(rows.size, key = ItemKeyAt({ "${(it as DayRow).section}/${it.booking?.id}" }, rows),
            contentType = ItemContentTypeAt(NoContentType, rows)) { i ->
            val r = rows[i]
            val b = r.booking
            val pad = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)
            // Rows without a booking are headings; booking rows open that booking on tap.
            if (b == null) Box(pad) { Title(r.text) }
            else Box(pad.clickable { openBooking(b.id) }) {
                Card {
                    Text(r.text, fontWeight = FontWeight.Bold)
                    Note("${Labels.status(b)} · ${b.roomName ?: "—"}")
                    Note("Gəliş: ${b.arrival ?: "—"} · ${b.guests} qonaq")
                }
            }
        }
    }
}

/** A section heading (no booking) or a booking row of the day's lists. */
private class DayRow(val section: String, val text: String, val booking: Booking? = null)

/** A counter on the dashboard; with onClick it opens what it counts. */
@Composable
fun StatTile(label: String, count: Int, color: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
    /**
     * The clickable modifier is added only when onClick is given, so a tile without one ignores
     * taps and shows no ripple.
     */
    Surface(
        modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        RoundedCornerShape(16.dp), Color.White, shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("$count", color = color, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(label, color = Brand.muted, fontSize = 12.sp)
        }
    }
}

/** The days the dashboard can show, as offsets from today. */
private val dayChoices = listOf("Bu gün", "Sabah", "Birigün")

@Composable
fun SingleChoiceSegmentedButtonRowScope.segmentedButtonOptions(day: MutableIntState) {
    // The button index is the day offset, so dayChoices must stay in the order 0, 1, 2 days from
    // today; itemShape rounds only the outer ends of the row.
    dayChoices.forEachIndexed { i, label ->
        SegmentedButton(
            selected = day.intValue == i,
            onClick = { day.intValue = i },
            shape = SegmentedButtonDefaults.itemShape(i, dayChoices.size),
        ) { Text(label) }
    }
}
