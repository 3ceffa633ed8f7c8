/*
 * Records the given update code as ignored in the repository's preferences.
 */
package com.dorrerix.mobile.navigation

import com.dorrerix.tv.data.repository.DorrerixRepository

internal suspend fun saveIgnoredUpdateCode(repository: DorrerixRepository, code: Int) {
    repository.preferences.setIgnoredUpdateCode(code)
}
