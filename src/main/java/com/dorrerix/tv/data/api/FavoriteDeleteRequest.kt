/*
 * Serializable holder of a required id list; since ids has no default, decoding fails when the
 * field is missing.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteDeleteRequest(
    val ids: List<Long>,
)
