// Stand-in for ExoPlayer's Download: a snapshot of one download's state and progress.
package com.google.android.exoplayer2.offline

import com.google.android.exoplayer2.C

class Download internal constructor(
    val request: DownloadRequest,
    val state: Int,
    /** The byte count, or C.LENGTH_UNSET while it is not known. */
    val contentLength: Long,
    val bytesDownloaded: Long
) {
    /** 0..100, or C.PERCENTAGE_UNSET while the length is not known. */
    val percentDownloaded: Float
        get() = when {
            state == STATE_COMPLETED -> 100f
            contentLength > 0 -> bytesDownloaded * 100f / contentLength
            contentLength == 0L -> 100f
            else -> C.PERCENTAGE_UNSET
        }

    companion object {
        const val STATE_QUEUED = 0
        const val STATE_STOPPED = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_COMPLETED = 3
        const val STATE_FAILED = 4
        const val STATE_REMOVING = 5
    }
}
