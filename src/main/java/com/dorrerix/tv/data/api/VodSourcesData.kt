/*
 * Decodes the source list and selected source key; absent fields default to empty.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodSourcesData(
    val sources: List<VodSourceInfo> = emptyList(),
    @SerialName("selected_key") val selectedKey: String = ""
)
