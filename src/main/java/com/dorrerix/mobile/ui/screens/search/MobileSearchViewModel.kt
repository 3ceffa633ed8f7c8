/*
 * Drives a mobile search screen with two tabs: a paged film search on one site, and a search that
 * fans out across every configured video source. Every change is a copy() of one MutableStateFlow,
 * which the UI reads through uiState, and search history from preferences is merged into the same
 * state. Each tab has its own job and its own last-query marker, so a new search cancels only that
 * tab's previous search. The fan-out runs at most four source requests at once. It folds each
 * result into the state under a mutex and drops results whose query has been replaced.
 */
package com.dorrerix.mobile.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.VodSourceInfo
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class MobileSearchViewModel(
    private val repository: DorrerixRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(MobileSearchUiState())
    val uiState: StateFlow<MobileSearchUiState> = _uiState.asStateFlow()

    /**
     * This is set only by a non-empty fetch, so an empty or failed source lookup is retried on the
     * next all-resources search, but a filled list is never refreshed.
     */
    private var cachedSources: List<VodSourceInfo> = emptyList()
    private var siteJob: Job? = null
    private var allJob: Job? = null
    /**
     * These record which query each tab's current results belong to. selectTab uses them to skip
     * repeat searches, and the fan-out workers compare against lastAllQuery to drop stale results.
     */
    private var lastSiteQuery: String = ""
    private var lastAllQuery: String = ""

    init {
        viewModelScope.launch {
            // This collects for the ViewModel's whole lifetime, so the history in the state
            // follows every stored change, including those made by submit and clearHistory.
            repository.preferences.searchHistoryFlow.collect { historyList ->
                _uiState.value = _uiState.value.copy(searchHistory = historyList)
            }
        }
    }

    /**
     * 更新输入框字词
     */
    fun updateInput(newQuery: String) {
        _uiState.value = _uiState.value.copy(query = newQuery)
        // Blank input cancels both searches and clears both markers, so entering the same query
        // again searches again instead of being skipped by selectTab; the blank text itself stays
        // in query.
        if (newQuery.isBlank()) {
            siteJob?.cancel()
            allJob?.cancel()
            lastSiteQuery = ""
            lastAllQuery = ""
            _uiState.value = _uiState.value.copy(
                results = emptyList(),
                total = 0,
                page = 1,
                totalPages = 1,
                loading = false,
                loadingMore = false,
                error = null,
                allResourcesLoading = false,
                allResourcesCompleted = 0,
                sourceGroups = emptyList(),
                allResourcesTotalSources = 0,
                allResourcesError = null
            )
        }
    }

    /**
     * 提交发起搜索
     */
    fun submit(overrideQuery: String? = null) {
        // The text is trimmed before the empty check, so "  " is ignored, and the trimmed form
        // replaces the stored query.
        val q = (overrideQuery ?: _uiState.value.query).trim()
        if (q.isEmpty()) return
        _uiState.value = _uiState.value.copy(query = q)

        // 记录搜索历史
        viewModelScope.launch {
            repository.preferences.addSearchHistory(q)
        }
        
        // 聚合与站内搜索是各自独立的任务，彼此不要被强制中断
        when (_uiState.value.activeTab) {
            MobileSearchTab.SITE -> {
                // Clearing the other tab's marker makes a later switch to that tab re-run the
                // search, even when the query matches what it last showed.
                lastAllQuery = ""
                launchSiteSearch(query = q, reset = true)
            }
            MobileSearchTab.ALL_RESOURCES -> {
                lastSiteQuery = ""
                launchAllResourcesSearch(query = q)
            }
        }
    }

    /**
     * 选择 Tab
     */
    fun selectTab(tab: MobileSearchTab) {
        // Reselecting the active tab does nothing, even if the query has changed.
        if (_uiState.value.activeTab == tab) return
        _uiState.value = _uiState.value.copy(activeTab = tab)

        val q = _uiState.value.query.trim()
        if (q.isEmpty()) return

        when (tab) {
            MobileSearchTab.SITE -> {
                // For example, search "a" on SITE, switch to ALL_RESOURCES and the fan-out runs;
                // switch back to SITE and the existing "a" results are kept.
                if (lastSiteQuery != q) {
                    launchSiteSearch(query = q, reset = true)
                }
            }
            MobileSearchTab.ALL_RESOURCES -> {
                if (lastAllQuery != q) {
                    launchAllResourcesSearch(query = q)
                }
            }
        }
    }

    /**
     * 清空历史记录
     */
    fun clearHistory() {
        viewModelScope.launch {
            repository.preferences.clearSearchHistory()
        }
    }

    /**
     * 加载本站更多
     */
    fun loadMore() {
        val state = _uiState.value
        val q = state.query.trim()
        if (state.activeTab != MobileSearchTab.SITE) return
        if (q.isEmpty()) return
        // This stops while any page is in flight or when hasMore is false, so one page is never
        // requested twice at once.
        if (state.loading || state.loadingMore || !state.hasMore) return
        launchSiteSearch(query = q, reset = false)
    }

    //【本站】搜索实现
    private fun launchSiteSearch(query: String, reset: Boolean) {
        // Cancelling first lets a second call replace the first. The page number is read before
        // the launch, so current page 2 requests page 3.
        siteJob?.cancel()
        val nextPage = if (reset) 1 else _uiState.value.page + 1
        if (reset) {
            // Only a reset moves the marker, so loading more keeps paging the query already shown.
            lastSiteQuery = query
        }

        siteJob = viewModelScope.launch {
            if (reset) {
                // A reset clears the results and shows the full loading state, while a next-page
                // load keeps the results and sets only loadingMore.
                _uiState.value = _uiState.value.copy(
                    loading = true,
                    loadingMore = false,
                    error = null,
                    results = emptyList(),
                    page = 1
                )
            } else {
                _uiState.value = _uiState.value.copy(
                    loadingMore = true,
                    error = null
                )
            }

            repository.searchFilms(query, nextPage).onSuccess { page ->
                val newResults = if (reset) {
                    page.items
                } else {
                    (_uiState.value.results + page.items).distinctBy {
                        // Merged pages are deduplicated by id when it is positive, otherwise by
                        // doubanId plus title. distinctBy keeps the first occurrence, so
                        // overlapping pages show each film once.
                        if (it.id > 0) "id:${it.id}" else "${it.doubanId}:${it.title}"
                    }
                }
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    results = newResults,
                    page = page.page,
                    totalPages = maxOf(1, page.totalPages),
                    total = page.total
                )
            }.onFailure { e ->
                _uiState.value = _uiState.value.copy(
                    loading = false,
                    loadingMore = false,
                    error = e.message ?: "搜索失败"
                )
            }
        }
    }

    //【全部资源】搜索实现
    private fun launchAllResourcesSearch(query: String) {
        // The per-source requests below are launched in viewModelScope, not inside this job.
        // Cancelling allJob stops the waiting parent but not requests already running; the
        // lastAllQuery check discards their results.
        allJob?.cancel()
        lastAllQuery = query

        allJob = viewModelScope.launch {
            // 重置状态
            _uiState.value = _uiState.value.copy(
                sourceGroups = emptyList(),
                allResourcesCompleted = 0,
                allResourcesTotalSources = 0,
                allResourcesLoading = true,
                allResourcesError = null
            )

            // 获取配置的视频源
            val sources = if (cachedSources.isNotEmpty()) {
                cachedSources
            } else {
                // A failed lookup is treated the same as having no sources.
                val fetched = repository.getVodSources().getOrElse { emptyList() }
                if (fetched.isNotEmpty()) cachedSources = fetched
                fetched
            }

            if (sources.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    allResourcesLoading = false,
                    allResourcesError = "暂未配置可用资源站"
                )
                return@launch
            }

            // 初始化源分组状态并渲染 UI 起跳
            _uiState.value = _uiState.value.copy(
                allResourcesTotalSources = sources.size,
                sourceGroups = sources.map { MobileVodSourceGroup(source = it, loading = true) }
            )

            // The mutex serializes the read-modify-write of sourceGroups, so two sources that
            // finish together cannot overwrite each other's update.
            val completeMutex = Mutex()
            // 最多同时请求 4 个资源站
            val poolSemaphore = Semaphore(4)

            val searchJobs = sources.map { source ->
                viewModelScope.launch {
                    // The permit is held through both the request and the state update, so a fifth
                    // source waits until one of the first four has fully finished.
                    poolSemaphore.withPermit {
                        val res = repository.searchVodBySource(
                            sourceKey = source.key,
                            keyword = query,
                            page = 1,
                            limit = 20
                        )

                        completeMutex.withLock {
                            // 检查请求未被新的搜索词覆盖
                            if (lastAllQuery != query) return@withLock

                            // Only the group whose key matches is replaced. On failure it gets an
                            // empty item list and the exception message, which may be null.
                            val updatedGroups = _uiState.value.sourceGroups.map { group ->
                                if (group.source.key == source.key) {
                                    res.fold(
                                        onSuccess = { page ->
                                            group.copy(
                                                loading = false,
                                                items = page,
                                                error = null
                                            )
                                        },
                                        onFailure = { e ->
                                            group.copy(
                                                loading = false,
                                                items = emptyList(),
                                                error = e.message
                                            )
                                        }
                                    )
                                } else {
                                    group
                                }
                            }

                            // With 5 sources and 3 finished, allResourcesCompleted is 3 and
                            // allResourcesLoading stays true until all 5 have stopped loading.
                            val completedCount = updatedGroups.count { !it.loading }
                            _uiState.value = _uiState.value.copy(
                                allResourcesCompleted = completedCount,
                                sourceGroups = updatedGroups,
                                allResourcesLoading = completedCount < updatedGroups.size
                            )
                        }
                    }
                }
            }

            // After every worker has finished, the loading flag is cleared, but only if no newer
            // all-resources search has taken over the state.
            searchJobs.joinAll()

            if (lastAllQuery == query) {
                _uiState.value = _uiState.value.copy(allResourcesLoading = false)
            }
        }
    }
}
