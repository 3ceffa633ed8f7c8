package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordLoginRequest(
    val email: String,
    val password: String,
)
