/*
 * Maps each preferences snapshot from the wrapped flow to the stored auth token string.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthTokenFlow(
    private val flow: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // A missing token becomes an empty string, so every emission is non-null.
        flow.collect { prefs -> collector.emit(prefs[AppPreferences.Keys.AUTH_TOKEN] ?: "") }
    }
}
