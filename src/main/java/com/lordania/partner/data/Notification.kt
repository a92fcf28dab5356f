package com.lordania.partner.data

import java.time.OffsetDateTime

/** One in-app notification. */
data class Notification(
    val id: String,
    val type: String,
    val title: String,
    val body: String?,
    val link: String?,
    val isRead: Boolean,
    val createdAt: OffsetDateTime?,
) {
    /** The server sends no booking id: it is the last segment of a booking link. */
    val bookingId: String?
        get() = link?.let { BOOKING_LINK.find(it)?.groupValues?.get(1) }

    private companion object {
        val BOOKING_LINK = Regex("/tala/rezervasiyalar/([^/?#]+)")
    }
}
