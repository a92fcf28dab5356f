package com.lordania.partner.data

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives push messages and new tokens; Alerts posts and registers them. */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Alerts.showPush(this, message.data)
    }

    override fun onNewToken(token: String) {
        Alerts.sendToken(this, token)
    }
}
