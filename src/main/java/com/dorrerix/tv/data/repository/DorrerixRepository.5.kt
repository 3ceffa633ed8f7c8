package com.dorrerix.tv.data.repository

import android.os.Build
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.api.PasswordLoginRequest
import com.dorrerix.tv.data.api.QrCreateData
import com.dorrerix.tv.data.api.QrCreateRequest
import com.dorrerix.tv.data.api.QrPollData
import com.dorrerix.tv.data.local.AppPreferences

class DorrerixRepository(
    private val networkClient: NetworkClient,
    private val preferences: AppPreferences
) {
    suspend fun loginWithPassword(email: String, password: String): Result<MemberProfile> = runCatching {
        val api = getApi()
        val envelope = api.loginWithPassword(PasswordLoginRequest(email = email.trim(), password = password))
        val data = envelope.data
        // A non-200 code, missing data or a blank token all fail, using the server message when it
        // is not blank.
        if (envelope.code != 200 || data == null || data.token.isNullOrBlank()) {
            throw IllegalStateException(envelope.msg.ifBlank { "登录失败，请检查邮箱和密码" })
        }
        // If the server omits the member, a profile is built from the trimmed email.
        val member = data.member ?: MemberProfile(email = email.trim())
        preferences.saveAuth(data.token, member)
        networkClient.updateRuntimeConfig(token = data.token)
        syncLocalDataToCloud()
        member
    }

    suspend fun createLoginQr(): Result<QrCreateData> = runCatching {
        val device = (Build.MANUFACTURER + " " + Build.MODEL).trim().ifBlank { "Android TV" }
        val api = getApi()
        val envelope = api.createQr(QrCreateRequest(deviceName = device))
        envelope.data ?: throw IllegalStateException(envelope.msg.ifBlank { "二维码生成失败" })
    }

    suspend fun pollLoginQr(code: String): Result<QrPollData> = runCatching {
        val api = getApi()
        val envelope = api.pollQr(code)
        // A response with no data counts as an expired code rather than an error.
        val data = envelope.data ?: QrPollData(status = "expired")
        // A confirmed status without a token is returned unchanged and nothing is stored.
        if (data.status == "confirmed" && !data.token.isNullOrBlank()) {
            preferences.saveAuth(data.token, data.member)
            networkClient.updateRuntimeConfig(token = data.token)
            syncLocalDataToCloud()
        }
        data
    }

    suspend fun refreshMember(): Result<MemberProfile?> = runCatching {
        val token = preferences.getAuthToken()
        if (token.isNullOrBlank()) {
            null
        } else {
            val api = getApi()
            val envelope = api.getMe()
            val member = envelope.data
            if (envelope.code == 200 && member != null) {
                preferences.saveAuth(preferences.getAuthToken(), member)
                member
            } else {
                null
            }
        }
    }

}
