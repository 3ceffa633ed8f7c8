/*
 * Draws a rounded back-arrow icon, tinted with the theme's primary text color.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.dorrerix.tv.ui.theme.DorrerixColors

@Composable
fun MobileDetailBackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, and screen readers announce the
    // fixed content description.
    Icon(
        Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "返回",
        tint = DorrerixColors.textPrimary
    )
}
