// Stand-in for ExoPlayer's DownloadRequest: what to download (its id and URI; the URI is also the cache key).
package com.google.android.exoplayer2.offline

import android.net.Uri

class DownloadRequest(
    val id: String,
    val type: String,
    val uri: Uri,
    @Suppress("UNUSED_PARAMETER") streamKeys: List<StreamKey>,
    @Suppress("UNUSED_PARAMETER") customCacheKey: String?,
    @Suppress("UNUSED_PARAMETER") data: ByteArray?
) {
    companion object {
        const val TYPE_PROGRESSIVE = "progressive"
    }
}
