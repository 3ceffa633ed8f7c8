/*
 * Reply data for creating a QR code.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to defaults, so expiresIn becomes 300.
 */
@Serializable
data class QrCreateData(
    val code: String = "",
    @SerialName("qr_url") val qrUrl: String = "",
    @SerialName("expires_in") val expiresIn: Int = 300
)
