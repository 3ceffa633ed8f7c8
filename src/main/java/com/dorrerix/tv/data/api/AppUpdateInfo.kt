package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The version the server offers. A blank platform offers it to every platform; an update is
 * forced by force_update or when the running version is below min_version_code.
 */
@Serializable
data class AppUpdateInfo(
    val platform: String = "",
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("apk_url") val apkUrl: String = "",
    @SerialName("file_size") val fileSize: Long = 0,
    val changelog: String = "",
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("min_version_code") val minVersionCode: Int = 0,
)
