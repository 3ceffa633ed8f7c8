/*
 * Serializable detail request naming a source and VOD id with snake_case JSON keys; vod_name
 * defaults to empty.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodDetailRequest(
    @SerialName("source_key") val sourceKey: String,
    @SerialName("vod_id") val vodId: String,
    @SerialName("vod_name") val vodName: String = "",
)
