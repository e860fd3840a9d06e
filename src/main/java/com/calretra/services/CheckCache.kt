/*
 * Process-wide holder that lazily builds one shared ExoPlayer download stack: a storage directory,
 * a SimpleCache kept in its Downloads subfolder, a database provider, and a DownloadManager that
 * writes into that cache. Each piece is created on first request and reused afterwards.
 * getDownloadManager pulls in the cache and provider itself, so callers may ask for any piece
 * first. The two synchronized getters lock on the object.
 */
package com.calretra.services

import android.content.Context
import android.os.Environment
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloaderConstructorHelper
import com.google.android.exoplayer2.offline.WritableDownloadIndex
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File

object CheckCache {

    private var downloadDirectory: File? = null
    private var cache: SimpleCache? = null
    private var downloadManager: DownloadManager? = null
    private var databaseProvider: ExoDatabaseProvider? = null

    @Synchronized
    fun getCache(context: Context): Cache {
        // Only one SimpleCache may own a folder at a time, which is why it is built once and kept;
        // NoOpCacheEvictor means downloaded data is never dropped to save space.
        if (cache == null) {
            val downloadContentDirectory = File(getDownloadDirectory(context), "Downloads")

            cache = SimpleCache(
                downloadContentDirectory,
                NoOpCacheEvictor(),
                getDatabaseProvider(context)
            )
        }
        return cache!!
    }

    private fun getDownloadDirectory(context: Context): File? {
        if (downloadDirectory == null) {
            // Prefers app-specific external storage and falls back to internal storage when it is
            // unavailable; the choice is fixed after the first call.
            downloadDirectory = context.getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = context.filesDir
            }
        }
        return downloadDirectory
    }

    fun isExternalStorageReadOnly(): Boolean {
        val extStorageState = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED_READ_ONLY == extStorageState
    }

    fun isExternalStorageAvailable(): Boolean {
        val extStorageState = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == extStorageState
    }

    /**
     * Shared by the cache and the download index, so both keep their data in one database.
     */
    fun getDatabaseProvider(context: Context): ExoDatabaseProvider {
        if (databaseProvider == null) {
            databaseProvider = ExoDatabaseProvider(context)
        }
        return databaseProvider!!
    }

    @Synchronized
    fun getDownloadManager(context: Context): DownloadManager? {
        // The user agent and HTTP factory are built on every call, but only the first call, the
        // one that creates the manager, uses them.
        val userAgent = Util.getUserAgent(context, "Calretra")
        val dataSourceFactory: DefaultHttpDataSourceFactory =
            DefaultHttpDataSourceFactory(userAgent)

        if (downloadManager == null) {
            if (databaseProvider == null) {
                databaseProvider = ExoDatabaseProvider(context)
            }
            val downloadIndex: WritableDownloadIndex = DefaultDownloadIndex(databaseProvider!!)
            val downloaderConstructorHelper = DownloaderConstructorHelper(
                getCache(context),
                dataSourceFactory
            )
            downloadManager = DownloadManager(
                context,
                downloadIndex,
                DefaultDownloaderFactory(downloaderConstructorHelper)
            )
        }
        // Declared nullable, yet the block above ensures a non-null manager is returned.
        return downloadManager
    }
}
