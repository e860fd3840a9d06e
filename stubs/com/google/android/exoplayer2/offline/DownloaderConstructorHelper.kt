// Stand-in for ExoPlayer's DownloaderConstructorHelper: the cache to download into and the source to read from.
package com.google.android.exoplayer2.offline

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.cache.Cache

class DownloaderConstructorHelper(internal val cache: Cache, internal val upstreamFactory: DataSource.Factory)
