package com.lordania.partner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as onTertiary and onError, keep the Material 3 light-scheme defaults.
 */
private val colors = lightColorScheme(
    primary = Brand.Primary,
    onPrimary = Color.White,
    primaryContainer = Brand.Soft,
    onPrimaryContainer = Brand.PrimaryDark,
    secondary = Brand.Accent,
    onSecondary = Color.White,
    secondaryContainer = Brand.Soft,
    onSecondaryContainer = Brand.PrimaryDark,
    tertiary = Brand.Gold,
    background = Color.White,
    onBackground = Brand.Text,
    surface = Color.White,
    onSurface = Brand.Text,
    surfaceVariant = Brand.Soft,
    onSurfaceVariant = Brand.Muted,
    error = Brand.Danger,
)

@Composable
fun PartnerTheme(content: @Composable () -> Unit) {
    // Always applies the light scheme whatever the system dark-mode setting, with default Material
    // 3 typography.
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(),
        content = content,
    )
}
