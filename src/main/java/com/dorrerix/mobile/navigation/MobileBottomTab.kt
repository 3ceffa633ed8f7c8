package com.dorrerix.mobile.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the bottom bar of MobileNavigation.kt can list the tabs.
 */
internal data class MobileBottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
