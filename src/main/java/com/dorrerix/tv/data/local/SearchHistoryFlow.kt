/*
 * Maps each preferences snapshot to the stored search history, decoded from a JSON array of
 * strings.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal fun searchHistoryFlow(data: Flow<Preferences>, json: Json): Flow<List<String>> =
    data.map { preferences ->
        val raw = preferences[AppPreferences.Keys.SEARCH_HISTORY]
        // A missing, empty or whitespace-only value means there is no history yet.
        if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            // Malformed JSON yields an empty list instead of failing the flow.
            runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }
                .getOrDefault(emptyList())
        }
    }
