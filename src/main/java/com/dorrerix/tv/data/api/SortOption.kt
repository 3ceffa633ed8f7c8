/*
 * Holds one serializable label and value pair; absent keys decode to empty strings.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SortOption(val label: String = "", val value: String = "")
