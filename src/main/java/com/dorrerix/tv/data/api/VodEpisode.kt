/*
 * Serializable episode entry holding a name and a playback URL, each empty when absent.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VodEpisode(
    /** 集名 */
    val name: String = "",
    /** 播放 URL */
    val url: String = "",
)
