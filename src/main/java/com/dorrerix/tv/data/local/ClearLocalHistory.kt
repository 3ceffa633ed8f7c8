/*
 * Removes the local history entry, leaving all other stored keys as they are.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearLocalHistory(preferences: MutablePreferences) {
    preferences.remove(AppPreferences.Keys.LOCAL_HISTORY)
}
