// Stand-in for ExoPlayer's ProgressiveMediaSource: a URI and the data source factory that opens it.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

class ProgressiveMediaSource private constructor(
    internal val uri: Uri,
    internal val dataSourceFactory: DataSource.Factory
) : MediaSource {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri) = ProgressiveMediaSource(uri, dataSourceFactory)
    }
}
