/*
 * Application object that builds the preferences, network client and repository once at startup
 * and supplies Coil's app-wide image loader. Coil asks this ImageLoaderFactory for its loader,
 * which fetches images through the network client's media OkHttp client.
 */
package com.dorrerix.mobile

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dorrerix.tv.data.api.NetworkClient
import com.dorrerix.tv.data.local.AppPreferences
import com.dorrerix.tv.data.repository.DorrerixRepository

class DorrerixMobileApp : Application(), ImageLoaderFactory {
    lateinit var preferences: AppPreferences
        private set
    lateinit var networkClient: NetworkClient
        private set
    lateinit var repository: DorrerixRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Order matters: NetworkClient takes the preferences and the repository takes both, so
        // each must exist first.
        preferences = AppPreferences(this)
        networkClient = NetworkClient(preferences)
        repository = DorrerixRepository(networkClient, preferences)
    }

    /**
     * Reads networkClient, so it relies on onCreate having run first.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient(networkClient.mediaOkHttpClient)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.22)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(128L * 1024L * 1024L)
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
