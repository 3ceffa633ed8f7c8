/*
 * Request body for creating a QR code, carrying the device name.
 */
package com.dorrerix.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrCreateRequest(
    @SerialName("device_name") val deviceName: String = "Android TV"
)
