/*
 * Serializable wrapper that carries a list of toggle requests, so several favorite changes travel
 * as one object.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteSyncRequest(
    val items: List<FavoriteToggleRequest>,
)
