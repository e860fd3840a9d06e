// Small working replacement for ExoPlayer's DefaultDownloaderFactory: fetches a request's URI into the cache folder, deletes it again.
package com.google.android.exoplayer2.offline

import com.google.android.exoplayer2.C
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException

class DefaultDownloaderFactory(private val helper: DownloaderConstructorHelper) {

    /**
     * Reads the request's URI into a ".part" file beside its cache file and returns that file. [onProgress] gets
     * (contentLength, bytesDownloaded) and returns false to stop. Throws IOException on failure or stop.
     */
    internal fun fetch(request: DownloadRequest, onProgress: (Long, Long) -> Boolean): File {
        val part = partFile(request)
        val source = helper.upstreamFactory.createDataSource()
        try {
            val length = source.open(request.uri)
            part.parentFile?.mkdirs()
            var bytes = 0L
            FileOutputStream(part).use { out ->
                val buffer = ByteArray(64 * 1024)
                while (onProgress(length, bytes)) {
                    val count = source.read(buffer, 0, buffer.size)
                    if (count < 0) {
                        if (length != C.LENGTH_UNSET && bytes != length) throw IOException("Got $bytes of $length bytes")
                        return part
                    }
                    out.write(buffer, 0, count)
                    bytes += count
                }
            }
            throw InterruptedIOException("Download stopped")
        } catch (e: IOException) {
            part.delete()
            throw e
        } finally {
            runCatching { source.close() }
        }
    }

    /** Moves a fetched part file into the cache under the request's URI. */
    internal fun commit(request: DownloadRequest, part: File): Boolean =
        part.renameTo(helper.cache.fileFor(request.uri.toString()))

    internal fun remove(request: DownloadRequest) = helper.cache.removeResource(request.uri.toString())

    private fun partFile(request: DownloadRequest) = File(helper.cache.fileFor(request.uri.toString()).path + ".part")
}
