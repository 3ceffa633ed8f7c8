/*
 * Defaults describe a first load underway: empty data, no error, not refreshing.
 */
package com.dorrerix.mobile.ui.screens.home

import com.dorrerix.tv.data.api.HomeData

data class MobileHomeUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val data: HomeData = HomeData(),
    val error: String? = null,
)
