/*
 * Holds one guest stay; every field except status and noShow may be null.
 */
package com.lordania.partner.data

data class GuestStay(
    val code: String?,
    val status: String,
    val noShow: Boolean,
    val propertyName: String?,
    val roomName: String?,
    val checkIn: String?,
    val checkOut: String?,
    val total: Double?,
)
