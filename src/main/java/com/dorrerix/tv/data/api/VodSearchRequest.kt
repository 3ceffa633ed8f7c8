/*
 * Serializable keyword search request; sourceKey is written as source_key, and page defaults to 1
 * and limit to 24.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodSearchRequest(
    @SerialName("source_key") val sourceKey: String,
    val keyword: String,
    val page: Int = 1,
    val limit: Int = 24,
)
