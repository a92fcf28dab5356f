/*
 * Maps the brand palette onto a Material 3 light colour scheme and wraps content in a
 * MaterialTheme that uses it with default typography; any slot not set here keeps its
 * lightColorScheme default.
 */
package com.lordania.partner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once at file level and shared by every PartnerTheme call; both container slots pair the
 * soft tint with primaryDark.
 */
private val colors = lightColorScheme(
    primary = Brand.primary,
    onPrimary = Color.White,
    primaryContainer = Brand.soft,
    onPrimaryContainer = Brand.primaryDark,
    secondary = Brand.accent,
    onSecondary = Color.White,
    secondaryContainer = Brand.soft,
    onSecondaryContainer = Brand.primaryDark,
    tertiary = Brand.gold,
    background = Color.White,
    onBackground = Brand.text,
    surface = Color.White,
    onSurface = Brand.text,
    surfaceVariant = Brand.soft,
    onSurfaceVariant = Brand.muted,
    error = Brand.danger,
)

@Composable
fun PartnerTheme(content: @Composable () -> Unit) {
    // Only this light scheme is ever passed, so colours stay the same whatever the system
    // dark-mode setting.
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(),
        content = content,
    )
}
