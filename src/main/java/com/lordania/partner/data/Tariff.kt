package com.lordania.partner.data

/** Tariff data: the discount map and the room IDs. */
data class Tariff(
    val discounts: Map<Int, Double>,
    val roomIds: List<String>,
)
