package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.Labels
import com.lordania.partner.ui.theme.Brand

/** The selected property's page; it reads vm.property, so it follows a property switch. */
@Composable
fun PropertyScreen(vm: PartnerViewModel, onBack: () -> Unit) {
    val p = vm.property
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        Row(Modifier.fillMaxWidth().background(Brand.primaryDark).statusBarsPadding().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { CircleBack() }
            Text("Obyekt", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (p == null) Note("Obyekt seçilməyib.")
            else Card {
                Title(p.name)
                Note("${Labels.propertyType(p.type)} · ${p.code ?: "—"}")
                Text(listOfNotNull(p.city, p.address).joinToString(", "))
                Note("Status: ${p.status ?: "—"} · ${if (p.isPublished) "Dərc olunub" else "Dərc olunmayıb"}")
                if (p.ownerPaused) Note("Sahibi tərəfindən dayandırılıb", Brand.danger)
                Note("Reytinq: ${p.rating ?: "—"} (${p.reviewCount} rəy)")
                p.description?.let { Text(it) }
            }
        }
    }
}
