/*
 * Stores the update version code to ignore, or clears it.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setIgnoredUpdateCode(preferences: MutablePreferences, versionCode: Int) {
    // Zero or negative codes remove the key instead of being stored.
    if (versionCode <= 0) {
        preferences.remove(AppPreferences.Keys.IGNORED_UPDATE_CODE)
    } else {
        preferences[AppPreferences.Keys.IGNORED_UPDATE_CODE] = versionCode
    }
}
