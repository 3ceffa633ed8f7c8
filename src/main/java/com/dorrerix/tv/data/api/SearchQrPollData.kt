/*
 * Holds one decoded QR search poll response, mapping snake_case JSON keys onto camelCase fields.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults: status pending, numbers zero, strings empty.
 */
@Serializable
data class SearchQrPollData(
    val status: String = "pending",
    val seq: Long = 0,
    @SerialName("cmd_seq")
    val cmdSeq: Long = 0,
    val action: String = "",
    val query: String = "",
    @SerialName("film_id")
    val filmId: Long = 0,
    @SerialName("douban_id")
    val doubanId: String = "",
    @SerialName("film_title")
    val filmTitle: String = "",
    @SerialName("expires_in")
    val expiresIn: Int = 0
)
