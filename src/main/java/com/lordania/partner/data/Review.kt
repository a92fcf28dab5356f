/*
 * Immutable holder for one guest review and the state of the owner's reply; id, status and
 * canReply are always required, and every other field may be null.
 */
package com.lordania.partner.data

import java.time.OffsetDateTime

data class Review(
    val id: String,
    val propertyName: String?,
    val author: String?,
    val bookingCode: String?,
    val roomName: String?,
    val rating: Double?,
    val word: String?,
    val title: String?,
    val comment: String?,
    val status: String,
    val statusLabel: String?,
    val ownerReply: String?,
    val ownerReplyStatus: String?,
    val ownerReplyRejectReason: String?,
    val canReply: Boolean,
    val createdAt: OffsetDateTime?,
)
