package com.lordania.partner.data

/** The signed-in user. */
data class Partner(
    val id: String,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val role: String?,
)
