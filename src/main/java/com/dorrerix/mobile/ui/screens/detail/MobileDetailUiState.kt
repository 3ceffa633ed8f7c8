/*
 * Holds all state of the mobile detail screen as one immutable value: the film detail, the sources
 * with search results kept per source key, the chosen item with its episode detail, and loading
 * and error flags. The getters derive the active source, its results and its episodes on each
 * access, so they always match the stored fields.
 */
package com.dorrerix.mobile.ui.screens.detail

import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo

data class MobileDetailUiState(
    val isLoading: Boolean = true,
    val detail: FilmDetailData? = null,
    val sources: List<VodSourceInfo> = emptyList(),
    val matches: List<VodMatchResult> = emptyList(),
    val activeSourceKey: String? = null,
    val sourceResultsMap: Map<String, List<VodDramaItem>> = emptyMap(),
    val isSearchLoading: Boolean = false,
    val searchError: String? = null,
    val selectedVodItem: VodDramaItem? = null,
    val vodDetail: VodDetailData? = null,
    val isDetailLoading: Boolean = false,
    val detailError: String? = null,
    val isFavorited: Boolean = false,
    val quickPlaying: Boolean = false,
    val quickPlayError: String? = null,
    val errorMessage: String? = null,
) {
    /**
     * Null when no key is set, and also when the key matches no entry in sources.
     */
    val activeSource: VodSourceInfo?
        get() = activeSourceKey?.let { key -> sources.firstOrNull { it.key == key } }

    /**
     * Empty both when no source is active and when the active key has no entry in the map yet.
     */
    val activeSourceResults: List<VodDramaItem>
        get() = activeSourceKey?.let { sourceResultsMap[it] } ?: emptyList()

    /**
     * Empty until vodDetail is set.
     */
    val episodes: List<VodEpisode>
        get() = vodDetail?.episodes ?: emptyList()
}
