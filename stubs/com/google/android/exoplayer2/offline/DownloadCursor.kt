// Stand-in for ExoPlayer's DownloadCursor: walks a snapshot of the download index.
package com.google.android.exoplayer2.offline

import java.io.Closeable

class DownloadCursor internal constructor(internal val downloads: List<Download>) : Closeable {
    private var position = -1

    /** The download at the cursor's position. */
    val download: Download
        get() = downloads[position]

    fun moveToFirst() = moveTo(0)

    fun moveToNext() = moveTo(position + 1)

    private fun moveTo(newPosition: Int): Boolean {
        position = newPosition.coerceIn(-1, downloads.size)
        return position in downloads.indices
    }

    /** ExoPlayer's cursor releases its database cursor here; the snapshot holds nothing to release. */
    override fun close() {}
}
