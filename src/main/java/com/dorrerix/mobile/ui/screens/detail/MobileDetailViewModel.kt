/*
 * Holds the state of a film detail screen in one StateFlow and fills it from the repository. Both
 * load and loadFromVodItem cancel the four job handles, then run their fetches in parallel.
 * selectSource searches one source, or reuses its cached results, and passes the first result to
 * selectVodItem, which fetches that item's episodes. playBestAvailable starts playback straight
 * from the current state when episodes are already known; otherwise it asks the repository to
 * resolve a playable source. Every writer replaces _uiState with a copy, and the job handles are
 * cancelled so that answers for an earlier choice do not overwrite a later one.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.mobile.ui.components.cleanMobileVodBlurb
import com.dorrerix.mobile.ui.components.mergeMobileVodSources
import com.dorrerix.mobile.ui.components.toMobileFilmCard
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.FilmDetailData
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodEpisode
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MobileDetailViewModel(
    private val repository: DorrerixRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MobileDetailUiState())
    val uiState: StateFlow<MobileDetailUiState> = _uiState.asStateFlow()

    /**
     * Each handle keeps one kind of request in flight at a time; starting a new request of that
     * kind cancels the previous one.
     */
    private var loadJob: Job? = null
    private var quickPlayJob: Job? = null
    private var sourceJob: Job? = null
    private var vodDetailJob: Job? = null

    fun load(contentId: Long, doubanId: String, title: String) {
        loadJob?.cancel()
        sourceJob?.cancel()
        vodDetailJob?.cancel()
        quickPlayJob?.cancel()
        loadJob = viewModelScope.launch {
            // Builds a fresh state rather than a copy, so nothing from a previously shown film
            // carries over.
            _uiState.value = MobileDetailUiState(isLoading = true)
            val detailDeferred = async { repository.getFilmDetail(contentId, doubanId, title) }
            // If the source list fails, an empty list is used, so the detail can still be shown.
            val sourcesDeferred = async { repository.getVodSources().getOrDefault(emptyList()) }
            val result = detailDeferred.await()
            val sources = sourcesDeferred.await()
            result.onSuccess { detail ->
                val mergedSources = mergeMobileVodSources(sources, detail.vodMatches)
                _uiState.value = MobileDetailUiState(
                    isLoading = false,
                    detail = detail,
                    sources = mergedSources,
                    matches = detail.vodMatches,
                    isFavorited = detail.isFavorited,
                )
                // 自动选中首个匹配结果的源，没有匹配时选第一个源
                val firstMatch = detail.vodMatches.firstOrNull()
                // The first match's source wins; with no matches, the first merged source is used.
                // If there are no sources either, startSource is null and no search starts.
                val startSource = firstMatch?.sourceKey ?: mergedSources.firstOrNull()?.key
                if (!startSource.isNullOrBlank()) {
                    // selectSource launches its own sourceJob, so this coroutine finishes without
                    // waiting for the search.
                    selectSource(startSource)
                }
            }.onFailure {
                // Keeps the fetched source list even though no detail is available.
                _uiState.value = MobileDetailUiState(
                    isLoading = false,
                    sources = sources,
                    errorMessage = it.message ?: "加载影片详情失败",
                )
            }
        }
    }

    fun loadFromVodItem(source: VodSourceInfo, item: VodDramaItem) {
        loadJob?.cancel()
        sourceJob?.cancel()
        vodDetailJob?.cancel()
        quickPlayJob?.cancel()
        // No catalogue id is known for a source item, so the card gets id 0, which is also the id
        // passed to getFilmDetail below.
        val fallbackFilm = item.toMobileFilmCard().copy(id = 0L)
        val match = VodMatchResult(
            source.key,
            source.name.ifBlank { source.key },
            item.id,
            item.name,
        )
        loadJob = viewModelScope.launch {
            // Shows the tapped item at once, without a page-level spinner. The item is pre-cached
            // in sourceResultsMap, so reselecting this source reuses it instead of searching
            // again.
            _uiState.value = MobileDetailUiState(
                isLoading = false,
                detail = FilmDetailData(film = fallbackFilm, vodMatches = listOf(match)),
                sources = listOf(source),
                matches = listOf(match),
                activeSourceKey = source.key,
                sourceResultsMap = mapOf(source.key to listOf(item)),
                selectedVodItem = item,
                isDetailLoading = true,
            )

            val sourcesDeferred = async { repository.getVodSources().getOrDefault(emptyList()) }
            val detailDeferred = async {
                repository.getVodDetail(
                    source.key,
                    item.id.toString(),
                    item.name,
                )
            }
            // A failed mapping becomes null, and the mapping step at the end is then skipped.
            val mappingDeferred = async {
                repository.getFilmDetail(
                    0L,
                    item.doubanId,
                    item.name,
                ).getOrNull()
            }

            val sources = sourcesDeferred.await()
            // Merges with the single clicked match so that the clicked source stays in the list.
            _uiState.value = _uiState.value.copy(
                sources = mergeMobileVodSources(sources, listOf(match)),
            )

            // A source picked meanwhile runs its own requests, which own the episodes and the
            // loading state; this answer then fills only the film's blank fields.
            fun stillPicked() = _uiState.value.let { it.activeSourceKey == source.key && it.selectedVodItem == item }
            detailDeferred.await()
                .onSuccess { vodDetail ->
                    val currentFilm = _uiState.value.detail?.film ?: fallbackFilm
                    // Fills only blank fields, keeping existing ones. For example, a blank year
                    // and a vodDetail year of "2020" give "2020". The poster prefers pic over
                    // picSlide, and the backdrop prefers the reverse.
                    val filmCard = currentFilm.copy(
                        year = currentFilm.year.ifBlank { vodDetail.year },
                        region = currentFilm.region.ifBlank { vodDetail.area },
                        episodeInfo = currentFilm.episodeInfo.ifBlank { vodDetail.remarks },
                        poster = currentFilm.poster.ifBlank { vodDetail.pic.ifBlank { vodDetail.picSlide } },
                        backdrop = currentFilm.backdrop.ifBlank { vodDetail.picSlide.ifBlank { vodDetail.pic } },
                        synopsis = currentFilm.synopsis.ifBlank { vodDetail.blurb.cleanMobileVodBlurb() },
                    )
                    // The film merge applies even when the user has since picked another source;
                    // only the episode data below is guarded.
                    _uiState.value = _uiState.value.copy(
                        detail = _uiState.value.detail?.copy(film = filmCard) ?: FilmDetailData(film = filmCard),
                    )
                    if (stillPicked()) {
                        _uiState.value = _uiState.value.copy(vodDetail = vodDetail, isDetailLoading = false, detailError = null)
                    }
                }
                .onFailure {
                    if (stillPicked()) _uiState.value = _uiState.value.copy(
                        isDetailLoading = false,
                        detailError = it.message ?: "获取选集失败",
                    )
                }

            // The clicked match goes first, and duplicates by sourceKey:vodId are dropped. For
            // example, (a,5) plus mapped (a,5),(b,9) gives (a,5),(b,9). The detail is replaced
            // wholesale by the mapped one, while activeSourceKey is left unchanged.
            mappingDeferred.await()?.let { mapped ->
                val matches = (listOf(match) + mapped.vodMatches).distinctBy { "${it.sourceKey}:${it.vodId}" }
                _uiState.value = _uiState.value.copy(
                    detail = mapped,
                    matches = matches,
                    isFavorited = mapped.isFavorited,
                    sources = mergeMobileVodSources(sources, matches),
                )
            }
        }
    }

    fun selectSource(sourceKey: String) {
        val detail = _uiState.value.detail
        // This is empty when no detail is loaded yet.
        val title = detail?.film?.title?.trim().orEmpty()
        sourceJob?.cancel()
        vodDetailJob?.cancel()
        quickPlayJob?.cancel()
        // A key present with an empty list still counts as a hit. In that case the state is reset
        // and no item is selected.
        val cachedResults = _uiState.value.sourceResultsMap[sourceKey]
        if (cachedResults != null) {
            _uiState.value = _uiState.value.copy(
                activeSourceKey = sourceKey,
                isSearchLoading = false,
                searchError = null,
                selectedVodItem = null,
                vodDetail = null,
                isDetailLoading = false,
                detailError = null,
                quickPlaying = false,
                quickPlayError = null,
            )
            cachedResults.firstOrNull()?.let { selectVodItem(it) }
            return
        }

        // The episode state is cleared before searching, so the previous source's episodes are not
        // shown under the new source.
        _uiState.value = _uiState.value.copy(
            activeSourceKey = sourceKey,
            isSearchLoading = true,
            searchError = null,
            selectedVodItem = null,
            vodDetail = null,
            isDetailLoading = false,
            detailError = null,
            quickPlaying = false,
            quickPlayError = null,
        )
        sourceJob = viewModelScope.launch {
            // These known matches with a positive vodId serve as a fallback if the search returns
            // nothing or fails. A blank name falls back to the film title.
            val existingMatches = _uiState.value.matches
                .filter { it.sourceKey == sourceKey && it.vodId > 0L }
                .map { VodDramaItem(id = it.vodId, name = it.vodName.ifBlank { title }) }

            // Requests page 1 with 12 results.
            repository.searchVodBySource(
                sourceKey,
                title,
                1,
                12,
            ).onSuccess { results ->
                val mergedResults = results.ifEmpty { existingMatches }
                _uiState.value = _uiState.value.copy(
                    isSearchLoading = false,
                    sourceResultsMap = _uiState.value.sourceResultsMap + (sourceKey to mergedResults),
                    searchError = if (mergedResults.isEmpty()) "该资源站暂无匹配结果" else null,
                )
                mergedResults.firstOrNull()?.let { selectVodItem(it) }
            }.onFailure { error ->
                if (existingMatches.isNotEmpty()) {
                    _uiState.value = _uiState.value.copy(
                        isSearchLoading = false,
                        sourceResultsMap = _uiState.value.sourceResultsMap + (sourceKey to existingMatches),
                        searchError = null,
                    )
                    selectVodItem(existingMatches.first())
                } else {
                    // Nothing is cached on this path, so selecting this source again retries the
                    // search.
                    _uiState.value = _uiState.value.copy(
                        isSearchLoading = false,
                        searchError = error.message ?: "检索该资源站失败",
                    )
                }
            }
        }
    }

    fun selectVodItem(item: VodDramaItem) {
        // Ignored when no source is active, because the detail request needs a source key.
        val sourceKey = _uiState.value.activeSourceKey ?: return
        // Only vodDetailJob is cancelled, because selectSource calls this from inside sourceJob.
        vodDetailJob?.cancel()
        _uiState.value = _uiState.value.copy(
            selectedVodItem = item,
            isDetailLoading = true,
            detailError = null,
            vodDetail = null,
        )
        vodDetailJob = viewModelScope.launch {
            repository.getVodDetail(
                sourceKey,
                item.id.toString(),
                item.name,
            ).onSuccess { vodDetail ->
                _uiState.value = _uiState.value.copy(
                    isDetailLoading = false,
                    vodDetail = vodDetail,
                    detailError = null,
                )
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isDetailLoading = false,
                    detailError = error.message ?: "获取选集失败",
                )
            }
        }
    }

    fun toggleFavorite() {
        val film = _uiState.value.detail?.film ?: return
        // The repository returns the new favourite status, which is stored as returned. These
        // launches are not tracked, so rapid taps each run.
        viewModelScope.launch {
            val favorited = repository.toggleFavorite(film)
            _uiState.value = _uiState.value.copy(isFavorited = favorited)
        }
    }

    /**
     * onResolved receives the film, the chosen match, the episodes, the episode index to start at,
     * and the start position in milliseconds.
     */
    fun playBestAvailable(onResolved: (FilmCard, VodMatchResult, List<VodEpisode>, Int, Long) -> Unit) {
        val state = _uiState.value
        val detail = state.detail ?: return
        // Prevents a second resolve while one is already running.
        if (state.quickPlaying) return
        val film = detail.film
        val watchHistory = detail.watchHistory
        val activeSource = state.activeSource
        val selectedVod = state.selectedVodItem

        // Fast path: a source, an item and its episodes are already loaded, so no request is
        // needed.
        if (activeSource != null && selectedVod != null && state.episodes.isNotEmpty()) {
            val match = VodMatchResult(
                activeSource.key,
                activeSource.name.ifBlank { activeSource.key },
                selectedVod.id,
                selectedVod.name.ifBlank { film.title },
            )
            val episode = watchHistory?.episode ?: 0
            // The watched episode is clamped to the episode list. For example, episode 7 with 3
            // episodes gives index 2; with no history the index is 0.
            val safeEpisodeIndex = episode.coerceIn(
                0,
                (state.episodes.size - 1).coerceAtLeast(0),
            )
            // progress is scaled by 1000 into milliseconds. Values of 5.0 or less start from 0,
            // while 12.5 gives 12500.
            val positionMs = watchHistory
                ?.takeIf { it.progress > 5.0 }
                ?.let { (it.progress * 1000.0).toLong() }
                ?: 0L
            onResolved(film, match, state.episodes, safeEpisodeIndex, positionMs)
            return
        }

        quickPlayJob?.cancel()
        _uiState.value = state.copy(quickPlaying = true, quickPlayError = null)
        quickPlayJob = viewModelScope.launch {
            // Reads the state again here, since it may have changed before this coroutine ran.
            val current = _uiState.value
            val resolved = repository.resolveBestPlayableSource(
                detail,
                current.sources,
                current.matches,
                current.sourceResultsMap,
            )
            if (resolved != null) {
                // When the resolver returns no item, one is built from the match, with a blank
                // name falling back to the film title.
                val selected = resolved.vodItem ?: VodDramaItem(
                    id = resolved.match.vodId,
                    name = resolved.match.vodName.ifBlank { film.title },
                )
                // Adopts the resolved source and episodes as the current selection before handing
                // off, so the screen matches what is playing.
                _uiState.value = _uiState.value.copy(
                    quickPlaying = false,
                    quickPlayError = null,
                    matches = resolved.allMatches,
                    activeSourceKey = resolved.match.sourceKey,
                    sourceResultsMap = resolved.updatedSourceResults,
                    isSearchLoading = false,
                    searchError = null,
                    selectedVodItem = selected,
                    vodDetail = resolved.vodDetail,
                    isDetailLoading = false,
                    detailError = null,
                )
                onResolved(resolved.film, resolved.match, resolved.episodes, resolved.episodeIndex, resolved.startPositionMs)
            } else {
                // The error is kept in state until the next attempt clears it.
                _uiState.value = _uiState.value.copy(
                    quickPlaying = false,
                    quickPlayError = "暂未在可用资源站找到可播放片源，请稍后重试",
                )
            }
        }
    }
}
