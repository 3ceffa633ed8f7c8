/*
 * Removes the search history entry, so searchHistoryFlow then emits an empty list.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearSearchHistory(preferences: MutablePreferences) {
    preferences.remove(AppPreferences.Keys.SEARCH_HISTORY)
}
