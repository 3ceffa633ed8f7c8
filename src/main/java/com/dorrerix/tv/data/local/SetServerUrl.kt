/*
 * Stores the server URL exactly as given; normalizing happens in serverUrlFlow when it is read.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setServerUrl(preferences: MutablePreferences, normalized: String) {
    preferences[AppPreferences.Keys.SERVER_URL] = normalized
}
