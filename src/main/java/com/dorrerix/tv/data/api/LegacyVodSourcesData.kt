/*
 * Wraps a serializable list of legacy VOD source configs, empty when the field is absent.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LegacyVodSourcesData(
    val sources: List<LegacyVodSourceConfig> = emptyList(),
)
