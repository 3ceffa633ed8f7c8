package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/** 一组影片卡片及其展示样式（layout 默认为 poster）。 */
@Serializable
data class TvShelf(
    val id: String = "",
    val title: String = "",
    val layout: String = "poster",
    val channel: String = "",
    val items: List<FilmCard> = emptyList()
)
