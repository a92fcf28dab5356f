package com.lordania.partner.ui.theme

import androidx.compose.ui.graphics.Color

/** Partner app colour palette. */
object Brand {
    /**
     * Values are 0xAARRGGBB, and the leading FF keeps every colour fully opaque.
     */
    val Primary = Color(0xFF452080)
    val PrimaryDark = Color(0xFF32145F)
    val Soft = Color(0xFFF5F2F8)
    val Accent = Color(0xFF6B3B91)
    val Gold = Color(0xFFE2B85A)
    val Text = Color(0xFF1E1530)
    val Muted = Color(0xFF6E6680)
    val Success = Color(0xFF0F7A4F)
    val Danger = Color(0xFFB5172F)
}
