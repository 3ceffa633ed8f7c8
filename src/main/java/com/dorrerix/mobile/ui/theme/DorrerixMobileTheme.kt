package com.dorrerix.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import com.dorrerix.tv.ui.theme.DorrerixColors

/**
 * Always dark: the screens draw on obsidian, and Material parts (text fields, dialogs, bars) take
 * the same gold and ink from DorrerixColors.
 */
private val MobileColorScheme = darkColorScheme(
    primary = DorrerixColors.goldPrimary,
    onPrimary = DorrerixColors.goldOnSurface,
    secondary = DorrerixColors.goldLight,
    onSecondary = DorrerixColors.goldOnSurface,
    background = DorrerixColors.bgObsidian,
    onBackground = DorrerixColors.textPrimary,
    surface = DorrerixColors.surfaceDark,
    onSurface = DorrerixColors.textPrimary,
    surfaceVariant = DorrerixColors.bgElevated,
    onSurfaceVariant = DorrerixColors.textSecondary,
    outline = DorrerixColors.hairlineRimBright,
    error = DorrerixColors.danger,
)

@Composable
fun DorrerixMobileTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MobileColorScheme, content = content)
}
