// Small working replacement for ExoPlayer's DefaultHttpDataSourceFactory/DefaultHttpDataSource: http(s) via HttpURLConnection, file URIs from disk.
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DefaultHttpDataSourceFactory(private val userAgent: String) : HttpDataSource.Factory {

    override val defaultRequestProperties = HttpDataSource.RequestProperties()

    override fun createDataSource(): DataSource =
        DefaultHttpDataSource(userAgent, defaultRequestProperties.snapshot())
}

/** Errors as ExoPlayer words them: "Unable to connect to <uri>" and "Response code: <code>". */
class DefaultHttpDataSource internal constructor(
    private val userAgent: String,
    private val requestProperties: Map<String, String>
) : HttpDataSource {

    private var connection: HttpURLConnection? = null
    private var input: InputStream? = null

    /**
     * This stub always opens from byte 0, whereas ExoPlayer's source takes a DataSpec with a
     * position and length and requests that range.
     */
    override fun open(uri: Uri): Long {
        when (uri.scheme?.lowercase()) {
            null, "file" -> {
                val file = File(uri.path.orEmpty())
                input = FileInputStream(file)
                return file.length()
            }
            "http", "https" -> {}
            else -> throw IOException("Unsupported URI: $uri")
        }
        val code = try {
            val opened = URL(uri.toString()).openConnection() as HttpURLConnection
            connection = opened
            opened.connectTimeout = TIMEOUT_MS
            opened.readTimeout = TIMEOUT_MS
            // No Accept-Encoding header is set here, so Android's HttpURLConnection may ask for
            // gzip; ExoPlayer's source sends identity by default.
            opened.setRequestProperty("User-Agent", userAgent)
            requestProperties.forEach { (name, value) -> opened.setRequestProperty(name, value) }
            opened.responseCode
        } catch (e: IOException) {
            close()
            throw IOException("Unable to connect to $uri", e)
        }
        if (code !in 200..299) {
            close()
            throw IOException("Response code: $code")
        }
        input = connection!!.inputStream
        return connection!!.contentLengthLong
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = input!!.read(buffer, offset, length)

    override fun close() {
        try {
            input?.close()
        } finally {
            connection?.disconnect()
            input = null
            connection = null
        }
    }

    private companion object {
        const val TIMEOUT_MS = 8000
    }
}
