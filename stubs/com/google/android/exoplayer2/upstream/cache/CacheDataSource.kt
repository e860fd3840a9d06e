// Small working replacement for ExoPlayer's CacheDataSource: reads a URI's bytes from the cache, where a download put them.
package com.google.android.exoplayer2.upstream.cache

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/** Only what was downloaded is played: a URI with nothing complete in the cache fails to open. */
class CacheDataSource internal constructor(private val cache: Cache) : DataSource {

    private var input: InputStream? = null

    override fun open(uri: Uri): Long {
        val file = cache.fileFor(uri.toString())
        if (!file.isFile) throw IOException("Nothing cached for $uri")
        input = FileInputStream(file)
        return file.length()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = input!!.read(buffer, offset, length)

    override fun close() {
        input?.close()
        input = null
    }

    companion object {
        const val FLAG_BLOCK_ON_CACHE = 1
    }
}
