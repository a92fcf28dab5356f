package com.lordania.partner.data

/** A guest's booking history card. */
data class GuestHistory(
    val name: String?,
    val guestCode: String?,
    val bookings: Int,
    val completed: Int,
    val cancelled: Int,
    val noShows: Int,
    val items: List<GuestStay>,
)
