/*
 * Writes the auth token and, when a member is given, the member profile as JSON into the given
 * mutable preferences.
 */
package com.dorrerix.tv.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.dorrerix.tv.data.api.MemberProfile

import kotlinx.serialization.json.Json

internal fun saveAuthPreferences(
    preferences: MutablePreferences,
    token: String,
    member: MemberProfile?,
    json: Json,
) {
    preferences[AppPreferences.Keys.AUTH_TOKEN] = token
    if (member != null) {
        preferences[AppPreferences.Keys.MEMBER_JSON] =
            json.encodeToString(MemberProfile.serializer(), member)
    } else {
        // Removing on null keeps an earlier member's profile from staying next to the new token.
        preferences.remove(AppPreferences.Keys.MEMBER_JSON)
    }
}
