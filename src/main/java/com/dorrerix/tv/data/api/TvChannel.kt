package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 频道：title + 该频道下的二级分类。 */
@Serializable
data class TvChannel(
    val id: Long = 0,
    val title: String = "",
    val path: String = "",
    @SerialName("sub_categories") val subCategories: List<TvSubCategory> = emptyList()
)
