package com.lordania.partner.data

import java.time.OffsetDateTime

/** A property of the signed-in partner. */
data class OwnedProperty(
    val id: String,
    val name: String,
    val type: String?,
    val image: String?,
    val status: String?,
    val code: String?,
    val city: String?,
    val address: String?,
    val description: String?,
    val rating: Double?,
    val reviewCount: Int,
    val isPublished: Boolean,
    val ownerPaused: Boolean,
    val createdAt: OffsetDateTime?,
)
