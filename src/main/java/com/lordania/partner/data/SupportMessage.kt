package com.lordania.partner.data

import java.time.OffsetDateTime

/** One support message. */
data class SupportMessage(
    val id: String,
    val staff: Boolean,       // true = written by staff, false = written by the partner
    val author: String?,
    val body: String,
    val createdAt: OffsetDateTime?,
)
