package com.lordania.partner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder until its issue is done: shows the title only.
@Composable
fun FinanceScreen(vm: PartnerViewModel, onBack: () -> Unit, openReport: () -> Unit) {
    Text("Maliyyə")
}
