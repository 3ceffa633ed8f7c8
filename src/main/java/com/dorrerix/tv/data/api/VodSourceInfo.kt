/*
 * Serializable source description where every field has a default, so JSON missing any key still
 * decodes; sortOrder maps to sort_order.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VodSourceInfo(
    val key: String = "",
    val name: String = "",
    val priority: Int = 0,
    @SerialName("sort_order") val sortOrder: Int = 0,
    val type: String = "",
)
