/*
 * Result of polling a QR code; absent fields decode as a pending status, zero expiry, empty token
 * and null member.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrPollData(
    val status: String = "pending",
    @SerialName("expires_in") val expiresIn: Int = 0,
    val token: String = "",
    val member: MemberProfile? = null
)
