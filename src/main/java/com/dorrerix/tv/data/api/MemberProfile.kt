/*
 * Decodes a member profile from snake_case serialized keys; each field falls back to zero, empty
 * or false when missing.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberProfile(
    val id: Long = 0,
    val email: String = "",
    val nickname: String = "",
    @SerialName("avatar_url")
    val avatarUrl: String = "",
    @SerialName("vip_level")
    val vipLevel: Int = 0,
    @SerialName("is_vip")
    val isVip: Boolean = false,
    @SerialName("vip_expires_at")
    val vipExpiresAt: String = "",
)
