package com.lordania.partner.data

import java.time.LocalDate

/** One reservation line of a statement. */
data class StatementLine(
    val code: String?, val guest: String?, val room: String?,
    val checkIn: LocalDate?, val checkOut: LocalDate?,
    val status: String, val total: Double?, val percent: Double?, val commission: Double?,
)
