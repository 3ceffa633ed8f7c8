/*
 * Serializable sub-category entry whose defaults let sparse JSON decode; kind falls back to
 * "genre".
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TvSubCategory(
    val id: Long = 0,
    val title: String = "",
    val key: String = "",
    val kind: String = "genre",
)
