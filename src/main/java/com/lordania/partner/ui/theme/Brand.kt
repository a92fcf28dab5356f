/*
 * Holds the partner app's brand colours as constants for the theme to draw on.
 */
package com.lordania.partner.ui.theme

import androidx.compose.ui.graphics.Color

/** Partner app colour palette. */
object Brand {
    /**
     * Each value is written as 0xAARRGGBB; the leading FF makes every colour fully opaque.
     */
    val primary = Color(0xFF452080)
    val primaryDark = Color(0xFF32145F)
    val soft = Color(0xFFF5F2F8)
    val accent = Color(0xFF6B3B91)
    val gold = Color(0xFFE2B85A)
    val text = Color(0xFF1E1530)
    val muted = Color(0xFF6E6680)
    val success = Color(0xFF0F7A4F)
    val danger = Color(0xFFB5172F)
}
