/*
 * Serializable pair of channels and filter presets; either field, if absent, decodes as an empty
 * list or default presets.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChannelsData(
    val channels: List<TvChannel> = emptyList(),
    val filters: FilterPresets = FilterPresets(),
)
