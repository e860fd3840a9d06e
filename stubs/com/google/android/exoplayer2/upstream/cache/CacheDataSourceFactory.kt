// Small working replacement for ExoPlayer's CacheDataSourceFactory: makes CacheDataSources over the cache.
package com.google.android.exoplayer2.upstream.cache

import com.google.android.exoplayer2.upstream.DataSource

/** The upstream and flags are taken as the app passes them; reads come only from the cache (see CacheDataSource). */
class CacheDataSourceFactory(
    private val cache: Cache,
    @Suppress("UNUSED_PARAMETER") upstreamFactory: DataSource.Factory,
    @Suppress("UNUSED_PARAMETER") flags: Int
) : DataSource.Factory {

    override fun createDataSource(): DataSource = CacheDataSource(cache)
}
