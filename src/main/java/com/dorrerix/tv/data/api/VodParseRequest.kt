/*
 * Serializable body carrying a source key, encoded as source_key, and a URL.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodParseRequest(
    @SerialName("source_key") val sourceKey: String,
    val url: String,
)
