/*
 * Removes the stored auth token and serialized member profile from the given mutable preferences.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAuthPreferences(preferences: MutablePreferences) {
    preferences.remove(AppPreferences.Keys.AUTH_TOKEN)
    preferences.remove(AppPreferences.Keys.MEMBER_JSON)
}
