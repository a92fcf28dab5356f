package com.lordania.partner.data

import java.time.LocalDate

/** One day of a room's inventory. */
data class CalendarDay(
    val day: LocalDate,
    val status: String,
    val closed: Boolean,
    val price: Double?,
    val units: Int,
    val booked: Int,
    val available: Int,
)
