package com.lordania.partner.data

/** One inventory row of the hotel, with its calendar days. */
data class CalendarRoom(
    val id: String,
    val name: String,
    val label: String?,
    val units: Int,
    val basePrice: Double?,
    val days: List<CalendarDay>,
) {
    /** The name, with the label appended when one is set. */
    val title: String get() = if (label.isNullOrBlank()) name else "$name · $label"
}
