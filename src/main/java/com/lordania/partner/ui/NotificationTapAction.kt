package com.lordania.partner.ui

import com.lordania.partner.data.Notification
import com.lordania.partner.data.OwnedProperty

// Tapping a notification marks it as read, switches to the property it belongs
// to when that is not the selected one, and then opens the screen that fits its
// type or link: reviews, finance, support, the booking it names, or the
// property. When nothing fits, it is only marked as read.
internal class NotificationTapAction(
  private val notification: Notification,
  private val viewModel: PartnerViewModel,
  private val owner: OwnedProperty?,
  private val openRoute: (String) -> Unit,
  private val openBooking: (String) -> Unit,
) : () -> Unit {
  /**
   * Branches are tried in order and the first match wins, so a review, finance or support
   * notification that also names a booking opens its section, not the booking.
   */
  override fun invoke() {
    if (!notification.isRead) viewModel.act("", MarkNotificationReadAction(viewModel, notification))

    // With no owner known, the selected property stays as it is.
    val belongsElsewhere = owner != null && owner.id != viewModel.propertyId
    // The !! cannot throw here, since belongsElsewhere is true only when owner is non-null.
    if (belongsElsewhere) viewModel.selectProperty(owner!!.id)

    val link = notification.link.orEmpty()
    // The booking id is only used when that booking can be found.
    val bookingId = notification.bookingId?.takeIf { viewModel.findBooking(it) != null }

    when {
      notification.type.startsWith("REVIEW") || link.contains("/tala/reyler") ->
        openRoute("reviews")
      link.contains("/tala/balans") || notification.type.startsWith("COMMISSION") ||
        notification.type.startsWith("SETTLEMENT") ->
        openRoute("finance")
      link.contains("/tala/destek") || notification.type.startsWith("SUPPORT") ->
        openRoute("support")
      // A booking takes priority over a property link.
      bookingId != null -> openBooking(bookingId)
      link.contains("/tala/obyekt") -> openRoute("property")
    }
  }
}
