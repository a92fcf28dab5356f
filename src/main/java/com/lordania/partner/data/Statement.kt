package com.lordania.partner.data

import java.time.LocalDate
import java.time.OffsetDateTime

// Ekstre modeli.
data class Statement(
    val id: String,
    val propertyId: String?,
    val propertyName: String?,
    val period: String,
    val currency: String,
    val bookings: Int,
    val bookingsWithoutCommission: Int,
    val bookingsTotal: Double?,
    val amountDue: Double?,           // ekstrenin ödenecek tutarı
    val dueDate: LocalDate?,
    val status: String,
    val restricted: Boolean,
    val paymentReference: String?,
    val paymentSubmittedAt: OffsetDateTime?,
    val rejectionReason: String?,
) {
    // Yalnızca açık ve ödenecek tutarı sıfırdan büyük ekstreler ödenebilir.
    val canPay: Boolean
        get() = status == "open" && (amountDue ?: 0.0) > 0.0
}
