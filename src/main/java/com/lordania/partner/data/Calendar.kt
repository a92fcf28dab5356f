package com.lordania.partner.data

/** One property's calendar, per room. */
data class Calendar(
    val propertyId: String?,
    val propertyName: String?,
    val propertyType: String?,
    val rooms: List<CalendarRoom>,
)
