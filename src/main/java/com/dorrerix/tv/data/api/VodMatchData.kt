/*
 * Decoded match response: a list of results plus a cached flag, both optional in input.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VodMatchData(
    val cached: Boolean = false,
    val matches: List<VodMatchResult> = emptyList(),
)
