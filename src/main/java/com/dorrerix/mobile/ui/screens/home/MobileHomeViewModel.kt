package com.dorrerix.mobile.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MobileHomeViewModel(
    private val repository: DorrerixRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(MobileHomeUiState())

    val uiState: StateFlow<MobileHomeUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /**
     * Each call launches its own coroutine. With overlapping calls, whichever finishes last sets
     * the final state. Without force or isRefresh, a home that has already loaded is kept as it
     * is; callers that know it changed (new server, history edited, playback ended) pass force.
     */
    fun load(force: Boolean = false, isRefresh: Boolean = false) {
        if (!force && !isRefresh && (_uiState.value.data.hero.isNotEmpty() || _uiState.value.data.shelves.isNotEmpty())) return
        viewModelScope.launch {
            // Full loading state only when nothing has been loaded yet and this is not a refresh
            _uiState.value =
                _uiState.value.copy(
                    loading = !isRefresh && _uiState.value.data.hero.isEmpty() && _uiState.value.data.shelves.isEmpty(),
                    refreshing = isRefresh,
                    error = null,
                )
            // Success replaces the whole state, clearing flags and error. Failure keeps the
            // previous data, so a failed refresh still shows old content, and falls back to a
            // fixed message when the exception has none.
            repository.getHome()
                .onSuccess { data ->
                    _uiState.value =
                        MobileHomeUiState(
                            loading = false,
                            refreshing = false,
                            data = data,
                            error = null,
                        )
                }
                .onFailure { error ->
                    _uiState.value =
                        _uiState.value.copy(
                            loading = false,
                            refreshing = false,
                            error = error.message ?: "首页加载失败，请检查服务器连接",
                        )
                }
        }
    }

    /**
     * Refreshes only the 继续观看 row after the account changed: the server's history when
     * signed in, else the local copy.
     */
    suspend fun loadLibrary() {
        val history = repository.getHistory()
        _uiState.value = _uiState.value.copy(data = _uiState.value.data.copy(continueWatching = history))
    }
}
