/*
 * Holds one video-on-demand source's settings as a serializable value; because every property has
 * a default, input missing any field still decodes.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/**
 * The four proxy, token and id settings default to null rather than empty strings, so unset
 * differs from blank.
 */
@Serializable
data class LegacyVodSourceConfig(
    val key: String = "",
    val name: String = "",
    val api: String = "",
    val playUrl: String = "",
    val usePlayUrl: Boolean = false,
    val priority: Int = 0,
    val sortOrder: Int = 0,
    val type: String = "",
    val searchProxy: String? = null,
    val parseProxy: String? = null,
    val parseToken: String? = null,
    val parseId: String? = null
)
