package com.dorrerix.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Every reply wraps its payload in this envelope; callers treat code 200 as success and show msg
 * otherwise. A missing data key decodes as null.
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
)
