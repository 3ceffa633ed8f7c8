package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/**
 * A missing token decodes as empty, which the repository treats as a failed sign-in.
 */
@Serializable
data class PasswordLoginData(
    val token: String = "",
    val member: MemberProfile? = null,
)
