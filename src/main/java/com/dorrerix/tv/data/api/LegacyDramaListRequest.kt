/*
 * Serializable search request pairing a VOD source config with a keyword and string paging fields.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Page and limit are strings, defaulting to "1" and "24"; typeId uses the serial name type_id.
 */
@Serializable
data class LegacyDramaListRequest(
    val source: LegacyVodSourceConfig,
    val keyword: String,
    val page: String = "1",
    val limit: String = "24",
    @SerialName("type_id")
    val typeId: String = ""
)
