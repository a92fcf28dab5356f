/*
 * Edits the selected property's traveller discounts (a percent per night count) and the rooms they
 * apply to. One effect loads the tariff and the room list into screen state. It is keyed on the
 * property id and on a version counter that each successful save bumps, so saved values are read
 * back from the server. Percents are kept as the typed text and parsed on every composition.
 * Saving is enabled only when each of them parses to a number from 0 to 100.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.lordania.partner.data.ApiException
import com.lordania.partner.data.CalendarRoom
import com.lordania.partner.data.bakuToday
import com.lordania.partner.ui.theme.Brand

@Composable
fun TariffScreen(vm: PartnerViewModel, onBack: () -> Unit) {
    val pid = vm.propertyId
    var version by remember { mutableIntStateOf(0) }
    var rooms by remember { mutableStateOf<List<CalendarRoom>>(emptyList()) }
    // Night count to percent, held as text exactly as typed, valid or not; checking happens in
    // values below.
    val percents = remember { mutableStateMapOf<Int, String>() }
    val chosen = remember { mutableStateListOf<String>() }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ApiException is caught: it sets error and leaves the earlier fields as they were. If
    // the calendar call fails after the tariff has arrived, neither percents nor chosen is
    // replaced.
    LaunchedEffect(pid, version) {
        if (pid == null) return@LaunchedEffect
        try {
            val t = vm.api.tariff(pid)
            // The tariff names only room ids; the calendar is where the property's rooms are listed.
            rooms = vm.api.calendar(pid, bakuToday(), 1).rooms
            // Cleared before refilling, so night counts missing from the latest tariff do not
            // linger.
            percents.clear(); t.discounts.forEach { (k, v) -> percents[k] = fmt(v) }
            chosen.clear(); chosen.addAll(t.roomIds)
            error = null
        } catch (e: ApiException) { error = e.message }
    }
    // Text that fails to parse or falls outside the range maps to null. For example, "12.5" gives
    // 12.5 and "100" gives 100.0, while "150" and "abc" both give null.
    val values = percents.mapValues { it.value.toDoubleOrNull()?.takeIf { v -> v in 0.0..100.0 } }
    Page("Səyahətçi endirimləri", vm.property?.name ?: "", onBack) {
        error?.let { Note(it, Brand.danger) }
        Card {
            Title("Endirimlər")
            // Sorted ascending. Only night counts that the tariff returned get a field; none can
            // be added here.
            percents.keys.sorted().forEach { k ->
                OutlinedTextField(percents[k].orEmpty(), { percents[k] = it }, Modifier.fillMaxWidth(),
                    singleLine = true, label = { Text("$k gecə (%)") })
            }
            if (values.values.any { it == null }) Note("Faiz 0 ilə 100 arasında olmalıdır.", Brand.danger)
        }
        Card {
            Title("Otaqlar")
            ChipRow {
                // remove returns false when the id was not chosen, and the id is then added, so
                // each tap toggles the room.
                rooms.forEach { r -> CatChip(r.title, r.id in chosen) { if (!chosen.remove(r.id)) chosen.add(r.id) } }
            }
        }
        Button(onClick = {
            vm.act("Endirimlər yadda saxlanıldı.") {
                // The !! calls are guarded by the enabled check below, which uses the same pid and
                // values captured in this composition. chosen is passed as a plain list copy.
                vm.api.saveTariff(pid!!, values.mapValues { it.value!! }, chosen.toList()); version++
            }
        }, enabled = pid != null && values.values.none { it == null }) { Text("Yadda saxla") }
    }
}
