package com.lordania.partner.data

import java.time.OffsetDateTime

/** Summary of one support ticket. */
data class SupportTicket(
    val id: String,
    val code: String?,
    val subject: String,
    val category: String?,
    val status: String,
    val createdAt: OffsetDateTime?,
    val updatedAt: OffsetDateTime?,
)
