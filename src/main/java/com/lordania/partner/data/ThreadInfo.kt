package com.lordania.partner.data

/** Thread summary: last message + count. */
data class ThreadInfo(
    val last: Message?,
    val count: Int,
)
