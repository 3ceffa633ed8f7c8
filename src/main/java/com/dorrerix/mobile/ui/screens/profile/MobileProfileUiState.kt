/*
 * Holds the immutable state the mobile profile screen renders, grouping account data, server
 * address, history and favorites with loading, status and update-check flags.
 */
package com.dorrerix.mobile.ui.screens.profile

import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.WatchHistoryItem

/**
 * Every field has a default, so MobileProfileUiState() is an idle, empty state with no profile or
 * message.
 */
data class MobileProfileUiState(
    val profile: MemberProfile? = null,
    val serverUrl: String = "",
    val history: List<WatchHistoryItem> = emptyList(),
    val favorites: List<FavoriteItem> = emptyList(),
    val loading: Boolean = false,
    val statusMessage: String? = null,
    /** statusMessage 是错误消息还是普通状态。 */
    val statusIsError: Boolean = false,
    val checkingUpdate: Boolean = false,
    val updateHint: String? = null,
)
