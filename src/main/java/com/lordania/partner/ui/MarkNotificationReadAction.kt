package com.lordania.partner.ui

import com.lordania.partner.data.Notification

// The work that NotificationTapAction hands to vm.act: marks one notification read on the server.
internal class MarkNotificationReadAction(
  private val viewModel: PartnerViewModel,
  private val notification: Notification,
) : suspend () -> Any? {
  override suspend fun invoke(): Any? = viewModel.api.markRead(notification.id)
}
