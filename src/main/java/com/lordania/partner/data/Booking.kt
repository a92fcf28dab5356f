package com.lordania.partner.data

import java.time.LocalDate
import java.time.OffsetDateTime

data class Booking(
    val id: String,
    val code: String?,
    val status: String,
    val propertyId: String?,
    val propertyName: String?,
    val roomId: String?,
    val roomName: String?,
    val checkIn: LocalDate,
    val checkOut: LocalDate,
    val nights: Int,
    val adults: Int,
    val children: Int,
    val roomsCount: Int,
    val guestName: String,
    val guestCode: String?,
    val guestCountry: String?,
    val guestStatus: String?,
    val bookingFor: String?,
    val mainGuestName: String?,
    val specialRequests: String?,
    val arrivalWindow: String?,
    val arrivalTime: String?,
    val totalAmount: Double?,
    val pricePerNight: Double?,
    val discountPercent: Double?,
    val commissionPercent: Double?,
    /** Null until the guest has arrived. */
    val arrivedAt: String?,
    val noShow: Boolean,
    val cancelReason: String?,
    val cancelledAt: String?,
    val unread: Int,
    val createdAt: OffsetDateTime?,
) {
    val guests: Int get() = adults + children
    /**
     * Any status other than "pending" or "confirmed" makes the booking drop out of staysOn,
     * arrivesOn and leavesOn.
     */
    val isActive: Boolean get() = status == "pending" || status == "confirmed"
    /**
     * noShow is not consulted here.
     */
    val arrived: Boolean get() = arrivedAt != null

    /**
     * The guest's arrival time, else their declared arrival window
     * with its hyphen shown as an en dash.
     */
    val arrival: String?
        get() = arrivalTime ?: arrivalWindow?.replace("-", "–")

    /** True for each night of the stay; the check-out day is not included. */
    fun staysOn(day: LocalDate): Boolean =
        isActive && !checkIn.isAfter(day) && checkOut.isAfter(day)

    fun arrivesOn(day: LocalDate): Boolean = isActive && checkIn == day
    /**
     * staysOn excludes the check-out day, so a booking leaving on a day does not overlap one
     * arriving that day.
     */
    fun leavesOn(day: LocalDate): Boolean = isActive && checkOut == day

    /**
     * Arrival is open from the day before check-in, for confirmed
     * bookings not yet marked arrived.
     */
    val canMarkArrived: Boolean
        get() = status == "confirmed" && !arrived && !bakuToday().isBefore(checkIn.minusDays(1))

    /** Only on the check-in day or the day after, for confirmed bookings not yet arrived. */
    val canMarkNoShow: Boolean
        get() {
            // Read the date once so both bounds of the window are checked against the same day.
            val today = bakuToday()
            // Both ends are inclusive: with check-in on the 10th, no-show can be marked on the
            // 10th and 11th only.
            return status == "confirmed" && !arrived &&
                !today.isBefore(checkIn) && !today.isAfter(checkIn.plusDays(1))
        }
}
