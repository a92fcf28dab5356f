package com.lordania.partner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.ui.theme.Brand

// Placeholder until its issue is done: shows the title only.
@Composable
fun HomeScreen(
    vm: PartnerViewModel,
    openBooking: (String) -> Unit,
    openReviews: () -> Unit,
    openInbox: () -> Unit,
    openNotifications: () -> Unit,
) {
    Text("Əsas")
}

/** A counter on the dashboard; with onClick it opens what it counts. */
@Composable
fun StatTile(label: String, count: Int, color: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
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
    dayChoices.forEachIndexed { i, label ->
        SegmentedButton(
            selected = day.intValue == i,
            onClick = { day.intValue = i },
            shape = SegmentedButtonDefaults.itemShape(i, dayChoices.size),
        ) { Text(label) }
    }
}
