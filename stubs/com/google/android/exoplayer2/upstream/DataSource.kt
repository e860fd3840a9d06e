// Stand-in for ExoPlayer's DataSource: opens a URI and reads its bytes (here a URI stands for the DataSpec).
package com.google.android.exoplayer2.upstream

import android.net.Uri

interface DataSource {
    /** Opens [uri]; returns its length in bytes, or C.LENGTH_UNSET. Throws IOException when it can't be opened. */
    fun open(uri: Uri): Long

    /** Reads into [buffer]; returns the count read, or -1 at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun close()

    interface Factory {
        fun createDataSource(): DataSource
    }
}
