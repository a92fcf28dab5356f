package com.lordania.partner.data

import java.time.OffsetDateTime

/** Söhbət mesajı. */
data class Message(
    val id: String,
    val mine: Boolean,
    val text: String,
    val isRead: Boolean,
    val createdAt: OffsetDateTime?,
)
