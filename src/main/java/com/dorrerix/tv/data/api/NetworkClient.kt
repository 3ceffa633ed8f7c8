package com.dorrerix.tv.data.api

import com.dorrerix.tv.data.local.AppPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Holds the HTTP clients. The API follows the server address and token stored in
 * [AppPreferences]; [updateRuntimeConfig] replaces either at run time, and the next [api] access
 * goes to the new server.
 */
class NetworkClient(private val preferences: AppPreferences) {
    /**
     * Unknown keys from a newer server are skipped, and request defaults are sent, so the server
     * never has to guess an omitted field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Read from the stored settings on first use rather than at construction, so building this
    // in Application.onCreate touches no disk.
    @Volatile
    private var serverUrl: String? = null

    @Volatile
    private var token: String? = null

    @Volatile
    private var current: Pair<String, DorrerixApi>? = null

    // The read timeout outlasts the 22 s long poll of pollSearchQr.
    private val baseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    private val apiClient: OkHttpClient = baseClient.newBuilder()
        .addInterceptor { chain ->
            val bearer = token ?: runBlocking { preferences.getAuthToken() }.also { token = it }
            val request = if (bearer.isBlank()) {
                chain.request()
            } else {
                chain.request().newBuilder().header("Authorization", "Bearer $bearer").build()
            }
            chain.proceed(request)
        }
        .build()

    /**
     * For images, playback and the APK download. It sends no token: media URLs may point at other
     * hosts.
     */
    val mediaOkHttpClient: OkHttpClient = baseClient.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Built for the current server address, and rebuilt once after it changes. The trailing
     * slash keeps a server path such as http://host/tv as the base of every endpoint.
     */
    val api: DorrerixApi
        get() {
            val url = serverUrl ?: runBlocking { preferences.getServerUrl() }.also { serverUrl = it }
            current?.let { (builtFor, api) -> if (builtFor == url) return api }
            val api = Retrofit.Builder()
                .baseUrl("${url.trimEnd('/')}/")
                .client(apiClient)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(DorrerixApi::class.java)
            current = url to api
            return api
        }

    /**
     * A null argument keeps the current value; an empty token signs the client out.
     */
    fun updateRuntimeConfig(serverUrl: String? = null, token: String? = null) {
        if (serverUrl != null) this.serverUrl = serverUrl
        if (token != null) this.token = token
    }
}
