// Stand-in for ExoPlayer's Cache: where the downloaded bytes of each cache key (the URI) are kept.
package com.google.android.exoplayer2.upstream.cache

import java.io.File

interface Cache {
    /** The file that holds the complete bytes for [key]; it exists only once they are all there. */
    fun fileFor(key: String): File

    /** Deletes the bytes held for [key], complete or partial. */
    fun removeResource(key: String)
}
