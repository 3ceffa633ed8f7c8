/*
 * Maps each preferences snapshot to the locally stored watch history, decoding its JSON list and
 * passing the result through AppPreferences.dedupeWatchHistory before emitting.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.Preferences
import com.dorrerix.tv.data.api.WatchHistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

class WatchHistoryFlow(
    private val flow: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<List<WatchHistoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryItem>>) {
        flow.collect { prefs ->
            val raw = prefs[AppPreferences.Keys.LOCAL_HISTORY]
            // Absent, blank or undecodable data all become an empty list.
            val list = if (raw.isNullOrBlank()) {
                emptyList()
            } else {
                runCatching {
                    preferences.json.decodeFromString(ListSerializer(WatchHistoryItem.serializer()), raw)
                }.getOrElse { emptyList() }
            }
            // Deduplication runs on every emission, so collectors receive the deduplicated list
            // rather than the stored one.
            collector.emit(AppPreferences.dedupeWatchHistory(list))
        }
    }
}
