/*
 * Draws one notification as a composable row, with a marker followed by a column of text. Read
 * state drives two things together: an unread notification gets the gold dot and a bold title, and
 * a read one gets neither. The title always shows, while the property label, body and time stamp
 * each appear only when their condition holds or their value is present.
 */
package com.lordania.partner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.partner.data.Notification
import com.lordania.partner.data.OwnedProperty
import com.lordania.partner.ui.theme.Brand

// Content of a notification row: an unread dot, the property label, title,
// body and time stamp.
internal class NotificationRowContent(
  private val notification: Notification,
  private val viewModel: PartnerViewModel,
  private val owner: OwnedProperty?,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
      if (!notification.isRead) {
        // The dot is an 8dp spacer clipped to a circle and filled gold, and the next 8dp spacer is
        // the gap, so the text of an unread row starts 16dp further right than that of a read one.
        Spacer(Modifier.size(8.dp).clip(CircleShape).background(Brand.gold))
        Spacer(Modifier.width(8.dp))
      }
      Column {
        // Only for an owner with more than one mülk: with a single one
        // behind this tap, the label has nothing to distinguish and
        // would only be noise.
        if (viewModel.properties.size > 1 && owner != null) {
          // owner.name is read without a null check because the condition above already excludes a
          // null owner.
          Text(
            owner.name,
            color = Brand.primary,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            modifier =
              Modifier.clip(RoundedCornerShape(8.dp))
                .background(Brand.soft)
                .padding(horizontal = 6.dp, vertical = 2.dp),
          )
        }
        Text(
          notification.title,
          fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold,
        )
        notification.body?.let {
          Text(it, color = Brand.muted, fontSize = 13.sp)
        }
        notification.createdAt?.let {
          // Formatting the time is left to stamp, and a null createdAt skips this line entirely.
          Text(stamp(it), color = Brand.muted, fontSize = 11.sp)
        }
      }
    }
  }
}
