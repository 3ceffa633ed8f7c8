/*
 * Declares a Context extension that gives the app's preferences DataStore, stored under the name
 * dorrerix_tv_prefs.
 */
package com.dorrerix.tv.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.tvDataStore: DataStore<Preferences> by preferencesDataStore(name = "dorrerix_tv_prefs")
