/*
 * Shows the partner home header as one lazy-list item: two rows of four count tiles read from the
 * view model, an optional error line, then a full-width single-choice segmented row. Three tiles
 * forward taps to the caller's navigation callbacks, and the caller's day state is passed on to
 * segmentedButtonOptions.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lordania.partner.ui.theme.Brand

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item block.
 */
@Composable
fun LazyItemScope.HomeScreenItem(
    model: PartnerViewModel,
    openMessages: () -> Unit,
    openReviews: () -> Unit,
    openNotifications: () -> Unit,
    day:MutableIntState
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This tile counts the newBookingsToday entries and, unlike the other three tiles,
            // gets no tap callback. Weight 1f on both tiles splits each row's width equally after
            // the 8dp gap.
            StatTile("Yeni rezervasiya (bu gün)", model.newBookingsToday.size, Brand.primary, Modifier.weight(1f))
            StatTile("Oxunmamış mesaj", model.unreadMessages, Brand.danger, Modifier.weight(1f), openMessages)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Cavabsız rəy", model.unansweredReviews, Brand.gold, Modifier.weight(1f), openReviews)
            StatTile("Oxunmamış bildiriş", model.unreadNotifications, Brand.accent, Modifier.weight(1f), openNotifications)
        }
        // The spacer and message are emitted only when error is non-null; otherwise the 12dp
        // spacer follows the tiles directly.
        model.error?.let {
            Spacer(Modifier.height(8.dp)); Text(it, color = Brand.danger)
        }
        Spacer(Modifier.height(12.dp))
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // The caller's day state goes to the option builder, so the chosen segment lives with
            // the caller.
            segmentedButtonOptions(day)
        }

    }
}
