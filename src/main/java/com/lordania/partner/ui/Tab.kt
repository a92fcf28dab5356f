/*
 * Defines the app's fixed set of navigation tabs, pairing each with a display label and a filled
 * Material icon.
 */
package com.lordania.partner.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of entries, so reordering these
 * lines changes both.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    Personal("Şəxsi", Icons.Filled.Person),
    Room("Otaq", Icons.Filled.Bed),
    Booking("Rezervasiya", Icons.Filled.EventNote),
    Messages("Mesajlar", Icons.Filled.Chat),
    History("Tarixçə", Icons.Filled.History),
}
