package com.lordania.partner.data

import java.time.LocalDate
import java.time.ZoneOffset

/** Bakı saat qurşağı (UTC+4). */
val BakuZone: ZoneOffset = ZoneOffset.ofHours(4)

/** Bakı vaxtına görə "bu gün". */
fun bakuToday(): LocalDate = LocalDate.now(BakuZone)
