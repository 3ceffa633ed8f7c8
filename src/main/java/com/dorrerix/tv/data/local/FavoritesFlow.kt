/*
 * Turns each preferences snapshot into the list of locally stored favorites by decoding a JSON
 * string with the Json instance held by AppPreferences.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.Preferences
import com.dorrerix.tv.data.api.FavoriteItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

class FavoritesFlow(
    private val flow: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<List<FavoriteItem>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteItem>>) {
        flow.collect { prefs ->
            val raw = prefs[AppPreferences.Keys.LOCAL_FAVORITES]
            // A missing or blank value skips decoding and emits an empty list.
            val list = if (raw.isNullOrBlank()) {
                emptyList()
            } else {
                // Malformed JSON also yields an empty list, so a decode error does not end
                // collection.
                runCatching {
                    preferences.json.decodeFromString(ListSerializer(FavoriteItem.serializer()), raw)
                }.getOrElse { emptyList() }
            }
            collector.emit(list)
        }
    }
}
