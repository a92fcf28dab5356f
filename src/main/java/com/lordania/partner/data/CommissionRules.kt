package com.lordania.partner.data

/** Commission business rules. */
data class CommissionRules(
    val minimum: Double,
    val maximum: Double,
    val tac: Double,
    val tacMinimumDays: Int,
)
