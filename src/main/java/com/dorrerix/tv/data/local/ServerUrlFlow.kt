package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Normalization runs on every emission, so stored and default URLs pass through it alike.
 */
internal fun serverUrlFlow(data: Flow<Preferences>): Flow<String> =
    data.map { preferences ->
        // Falls back to the default server when none is stored.
        AppPreferences
            .normalizeServerUrl(preferences[AppPreferences.Keys.SERVER_URL] ?: AppPreferences.DEFAULT_SERVER_URL)
    }
