/*
 * Holds the state of a category screen: the channel list, filter presets, the active channel, the
 * chosen filters and a paged film list, all published through one StateFlow. The first
 * ensureLoaded call loads the channels, picks the active one and then starts the first film page.
 * Each selector writes its choice into the state and restarts from page 1, while loadMore appends
 * the next page. Every fetch goes through fetchFilms, which cancels the previous job before
 * starting a new one.
 */
package com.dorrerix.mobile.ui.screens.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.FilterPresets
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MobileCategoryViewModel(private val repository: DorrerixRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(MobileCategoryUiState())
    val uiState: StateFlow<MobileCategoryUiState> = _uiState.asStateFlow()
    /**
     * Set before the coroutine starts, so repeated calls while channels are still loading never
     * launch a second load.
     */
    private var initialized = false
    private var fetchJob: Job? = null

    fun ensureLoaded(preferredChannelPath: String? = null) {
        if (!initialized) {
            initialized = true
            viewModelScope.launch {
                val channelsData = repository.getChannels().getOrNull()
                val nextChannels = channelsData?.channels.orEmpty()
                val filters = channelsData?.filters ?: FilterPresets()
                // A preferred path is kept only if some channel has it. Otherwise the first
                // channel's path is used, or an empty string when there are no channels.
                val path = preferredChannelPath?.takeIf { candidate -> nextChannels.any { it.path == candidate } } ?: nextChannels.firstOrNull()?.path.orEmpty()
                _uiState.value = _uiState.value.copy(channels = nextChannels, presets = filters, activeChannelPath = path)
                fetchFilms(reset = true)
            }
            return
        }
        // After the first load, only a non-blank path that differs from the active one switches
        // the channel.
        if (!preferredChannelPath.isNullOrBlank() && preferredChannelPath != _uiState.value.activeChannelPath) selectChannel(preferredChannelPath)
    }

    /**
     * Changing channel clears every filter, so the old channel's choices are not applied to the
     * new one.
     */
    fun selectChannel(path: String) { if (_uiState.value.activeChannelPath == path) return; _uiState.value = _uiState.value.copy(activeChannelPath = path, genre = "", region = "", year = "", sort = ""); fetchFilms(reset = true) }
    /**
     * The "全部" option is stored as an empty string, the same value resetFilters writes.
     */
    fun selectGenre(genre: String) { _uiState.value = _uiState.value.copy(genre = if (genre == "全部") "" else genre); fetchFilms(reset = true) }
    fun selectRegion(region: String) { _uiState.value = _uiState.value.copy(region = if (region == "全部") "" else region); fetchFilms(reset = true) }
    fun selectYear(year: String) { _uiState.value = _uiState.value.copy(year = if (year == "全部") "" else year); fetchFilms(reset = true) }
    fun selectSort(sort: String) { _uiState.value = _uiState.value.copy(sort = sort); fetchFilms(reset = true) }
    fun resetFilters() { _uiState.value = _uiState.value.copy(genre = "", region = "", year = "", sort = ""); fetchFilms(reset = true) }
    /**
     * Does nothing while a reset or append is running, or once hasMore is false.
     */
    fun loadMore() { val current = _uiState.value; if (!current.loading && !current.loadingMore && current.hasMore) fetchFilms(reset = false) }

    private fun fetchFilms(reset: Boolean) {
        fetchJob?.cancel()
        // The state is captured before launching, so the request uses the channel and filters in
        // place at the time of the call. For example, page 3 plus loadMore requests page 4.
        val current = _uiState.value
        val nextPage = if (reset) 1 else current.page + 1
        fetchJob = viewModelScope.launch {
            // A reset empties the list and shows the full loading state. An append keeps the
            // current items and only sets loadingMore.
            _uiState.value = if (reset) current.copy(loading = true, loadingMore = false, error = null, items = emptyList(), page = 1) else current.copy(loadingMore = true, error = null)
            repository.getFilms(current.activeChannelPath, current.genre, current.region, current.year, current.sort, nextPage, 21)
                .onSuccess { result ->
                    // Films without a positive id are deduplicated by douban id and title
                    val items = if (reset) result.items else (_uiState.value.items + result.items).distinctBy { if (it.id > 0) "id:${it.id}" else "${it.doubanId}:${it.title}" }
                    // totalPages is held to at least 1. For example, a reported 0 becomes 1.
                    _uiState.value = _uiState.value.copy(items = items, page = result.page, totalPages = maxOf(1, result.totalPages), total = result.total, loading = false, loadingMore = false)
                }
                .onFailure { error -> _uiState.value = _uiState.value.copy(loading = false, loadingMore = false, error = error.message ?: "片库加载失败") }
        }
    }
}
