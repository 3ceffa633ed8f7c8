package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of films; a reply missing any key decodes as an empty first page.
 */
@Serializable
data class FilmPageData(
    val items: List<FilmCard> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("total_pages") val totalPages: Int = 1,
)
