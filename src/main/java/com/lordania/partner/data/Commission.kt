package com.lordania.partner.data

import java.time.OffsetDateTime

/** Commission terms of one property. */
data class Commission(
    val propertyId: String,
    val name: String,
    /** Whether commission applies to this property at all. */
    val applies: Boolean,
    /** Current percentage. */
    val percent: Double,
    /** Minimum percentage. */
    val minimum: Double,
    val tac: Boolean,
    val tacCommission: Boolean,
    val badge: String?,
    /** Average rating and review count. */
    val rating: Double?,
    val reviewCount: Int,
    /** True when outstanding debt restricts commission changes. */
    val debtRestricted: Boolean,
    /** Time of the last change, if any. */
    val changedAt: OffsetDateTime?,
    /** Time until which the TAC lock runs, if any. */
    val tacLockedUntil: OffsetDateTime?,
)
