/*
 * Maps each preferences snapshot to the stored member profile, decoded from JSON with the Json
 * instance of AppPreferences.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.Preferences
import com.dorrerix.tv.data.api.MemberProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MemberProfileFlow(
    private val flow: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<MemberProfile?> {
    override suspend fun collect(collector: FlowCollector<MemberProfile?>) {
        flow.collect { prefs ->
            val raw = prefs[AppPreferences.Keys.MEMBER_JSON]
            // Null is emitted when no profile is stored and when decoding fails; unlike the list
            // flows, a blank string still reaches the decoder and so comes out as null.
            val profile = raw?.let {
                runCatching { preferences.json.decodeFromString(MemberProfile.serializer(), it) }.getOrNull()
            }
            collector.emit(profile)
        }
    }
}
