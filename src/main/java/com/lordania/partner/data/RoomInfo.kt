/*
 * Immutable room record: id, name and the three lists are required, the rest nullable.
 */
package com.lordania.partner.data

data class RoomInfo(
    val id: String,
    val name: String,
    val label: String?,
    val capacity: Int?,
    val units: Int?,
    val description: String?,
    val photos: List<String>,
    val amenities: List<String>,
    val beds: List<String>,
    val sizeSqm: Double?,
)
