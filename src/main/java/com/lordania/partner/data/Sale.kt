package com.lordania.partner.data

import java.time.LocalDate

// Satış kaydı modeli.
data class Sale(
    val room: String?,
    val unit: String?,
    val checkIn: LocalDate?,
    val checkOut: LocalDate?,
    val soldAt: String?,
    val total: Double?,
    val percent: Double?,
    val commission: Double?,
)
