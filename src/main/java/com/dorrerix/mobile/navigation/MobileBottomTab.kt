package com.dorrerix.mobile.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can create tabs.
 */
private data class MobileBottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
