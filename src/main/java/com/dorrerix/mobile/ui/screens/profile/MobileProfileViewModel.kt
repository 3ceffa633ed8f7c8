/*
 * Keeps the profile screen's state in one StateFlow and updates it from repository calls launched
 * in viewModelScope. load fetches the server URL, member, history and favorites. Login, logout and
 * server changes replace parts of that state and set a status line. Deletions call the repository
 * first, then filter the local lists so the screen changes without a reload. Transient statuses
 * are cleared after a delay by one shared job, which load and each new transient status cancel.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.data.local.AppPreferences
import com.dorrerix.tv.data.repository.DorrerixRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MobileProfileViewModel(
    private val repository: DorrerixRepository,
) : ViewModel() {
    /**
     * This is the only writer of screen state. Each update copies the current value, so fields not
     * named in copy are kept.
     */
    private val _uiState = MutableStateFlow(MobileProfileUiState())
    val uiState: StateFlow<MobileProfileUiState> = _uiState.asStateFlow()
    /**
     * Holds the pending clear of the last transient status, if one is waiting.
     */
    private var statusClearJob: Job? = null

    fun load() {
        // Cancelling first stops an older timer from firing during the reload.
        statusClearJob?.cancel()
        _uiState.value = _uiState.value.copy(statusMessage = null, statusIsError = false)
        viewModelScope.launch {
            val server = repository.preferences.getServerUrl()
            // Fall back to the locally stored member when the refresh fails
            val profile = repository.refreshMember().getOrNull() ?: repository.preferences.getMember()
            val history = repository.getHistory()
            val favorites = repository.getFavorites()
            // State is written once, after all four fetches. Because it reads the current value
            // then, status fields set in the meantime survive.
            _uiState.value = _uiState.value.copy(
                serverUrl = server,
                profile = profile,
                history = history,
                favorites = favorites,
            )
        }
    }

    private fun showTransientStatus(message: String, durationMs: Long = 3000L) {
        statusClearJob?.cancel()
        _uiState.value = _uiState.value.copy(statusMessage = message, statusIsError = false)
        statusClearJob = viewModelScope.launch {
            delay(durationMs)
            // The status is cleared only if it still shows this message, so a status set later by
            // login or a server change is not wiped by this timer.
            if (_uiState.value.statusMessage == message) {
                _uiState.value = _uiState.value.copy(statusMessage = null)
            }
        }
    }

    fun login(email: String, password: String) {
        // The error is set without a timer, so it stays until another action replaces the status.
        if (email.isBlank() || password.isBlank()) {
            _uiState.value = _uiState.value.copy(
                statusMessage = "请填写邮箱和密码",
                statusIsError = true,
            )
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(loading = true, statusMessage = null, statusIsError = false)
            repository.loginWithPassword(email, password)
                .onSuccess { profile ->
                    val history = repository.getHistory()
                    val favorites = repository.getFavorites()
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        profile = profile,
                        favorites = favorites,
                        history = history,
                        statusMessage = "登录成功，已自动同步云端观影记录与收藏",
                        statusIsError = false,
                    )
                }
                .onFailure { error ->
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        statusMessage = error.message ?: "登录失败，请检查邮箱和密码",
                        statusIsError = true,
                    )
                }
        }
    }

    fun logout() {
        viewModelScope.launch {
            repository.logout()
            // Only the profile is cleared, so history and favorites stay on screen until the next
            // load.
            _uiState.value = _uiState.value.copy(
                profile = null,
                statusMessage = "已退出登录",
                statusIsError = false,
            )
        }
    }

    fun saveServerUrl(url: String, onSaved: () -> Unit) {
        viewModelScope.launch {
            repository.setServerUrl(url)
            // The status shows the value read back from preferences, not the argument passed in.
            val saved = repository.preferences.getServerUrl()
            // Reload profile, history and favorites against the newly saved server. load() resets
            // the status line at once, so the confirmation is set after it.
            load()
            // Load's later state update leaves the status fields untouched, so this confirmation
            // stays.
            _uiState.value = _uiState.value.copy(
                serverUrl = saved,
                statusMessage = "服务器地址已更新为 $saved",
                statusIsError = false,
            )
            // This runs before load's fetches finish.
            onSaved()
        }
    }

    fun setUpdateStatus(checking: Boolean, hint: String?) {
        _uiState.value = _uiState.value.copy(checkingUpdate = checking, updateHint = hint)
    }

    fun deleteHistoryItem(item: WatchHistoryItem, onHistoryChanged: () -> Unit = {}) {
        viewModelScope.launch {
            repository.deleteHistoryItem(item)
            // A server id match counts only when it is positive. For example, an item with
            // serverId 0 removes only the entries that isSameHistoryFilm matches.
            val updated = _uiState.value.history.filterNot { entry ->
                (item.serverId > 0L && entry.serverId == item.serverId) ||
                    AppPreferences.isSameHistoryFilm(entry, item)
            }
            _uiState.value = _uiState.value.copy(history = updated)
            showTransientStatus("已删除《${item.title}》的观看记录")
            onHistoryChanged()
        }
    }

    fun clearHistory(onHistoryChanged: () -> Unit = {}) {
        viewModelScope.launch {
            repository.clearHistory()
            _uiState.value = _uiState.value.copy(history = emptyList())
            showTransientStatus("已清空全部观看历史")
            onHistoryChanged()
        }
    }

    fun deleteFavoriteItem(fav: FavoriteItem) {
        viewModelScope.launch {
            repository.deleteFavoriteItem(fav)
            // Any one key removes an entry: a positive id, a positive contentId, a non-blank
            // doubanId, or a title that matches after trimming, ignoring case. For example, " Up "
            // removes "up".
            val updated = _uiState.value.favorites.filterNot { entry ->
                (fav.id > 0L && entry.id == fav.id) ||
                    (fav.contentId > 0L && entry.contentId == fav.contentId) ||
                    (fav.doubanId.isNotBlank() && entry.doubanId == fav.doubanId) ||
                    (fav.title.isNotBlank() && entry.title.trim().equals(fav.title.trim(), ignoreCase = true))
            }
            _uiState.value = _uiState.value.copy(favorites = updated)
            showTransientStatus("已取消收藏《${fav.title}》")
        }
    }

    fun clearFavorites() {
        // The list is captured before launch, so the repository gets exactly what was shown when
        // this was called.
        val snapshot = _uiState.value.favorites
        viewModelScope.launch {
            repository.clearFavorites(snapshot)
            _uiState.value = _uiState.value.copy(favorites = emptyList())
            showTransientStatus("已清空全部收藏")
        }
    }
}
