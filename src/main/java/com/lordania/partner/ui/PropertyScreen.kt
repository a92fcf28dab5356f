/*
 * Shows the selected property's details on a Page, or a note when no property is selected.
 */
package com.lordania.partner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lordania.partner.data.Labels
import com.lordania.partner.ui.theme.Brand

/** The selected property's page; it reads vm.property, so it follows a property switch. */
@Composable
fun PropertyScreen(vm: PartnerViewModel, onBack: () -> Unit) {
    // Read into a local, so the null check below smart-casts p for the whole card.
    val p = vm.property
    Page("Obyekt", p?.name, onBack) {
        if (p == null) Note("Obyekt seçilməyib.")
        else Card {
            Title(p.name)
            Note("${Labels.propertyType(p.type)} · ${p.code ?: "—"}")
            // A missing city or address is dropped, so a property with only a city shows no stray
            // comma.
            Text(listOfNotNull(p.city, p.address).joinToString(", "))
            Note("Status: ${p.status ?: "—"} · ${if (p.isPublished) "Dərc olunub" else "Dərc olunmayıb"}")
            if (p.ownerPaused) Note("Sahibi tərəfindən dayandırılıb", Brand.danger)
            Note("Reytinq: ${p.rating ?: "—"} (${p.reviewCount} rəy)")
            p.description?.let { Text(it) }
        }
    }
}
