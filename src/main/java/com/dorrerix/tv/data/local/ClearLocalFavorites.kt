/*
 * Removes the local favorites entry; other keys stay untouched.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearLocalFavorites(preferences: MutablePreferences) {
    preferences.remove(AppPreferences.Keys.LOCAL_FAVORITES)
}
