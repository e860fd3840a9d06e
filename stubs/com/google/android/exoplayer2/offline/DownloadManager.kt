// Small working replacement for ExoPlayer's DownloadManager: fetches each request on a background thread and reports every state change.
package com.google.android.exoplayer2.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A download goes QUEUED → DOWNLOADING → COMPLETED or FAILED; up to [maxParallelDownloads] run at once. Progress
 * (bytesDownloaded, contentLength) is written to the index as the bytes arrive, without a listener call; each change
 * of state is written at once and reported to the listeners through the main looper. Removing a download deletes its
 * bytes and reports it as REMOVING, then removed.
 */
class DownloadManager(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val index: WritableDownloadIndex,
    private val downloaderFactory: DefaultDownloaderFactory
) {
    interface Listener {
        fun onDownloadChanged(downloadManager: DownloadManager, download: Download) {}
        fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {}
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /** The thread fetching each running download; a thread that is no longer here has been stopped. */
    private val running = HashMap<String, Thread>()

    var maxParallelDownloads = 3
        set(value) = synchronized(this) {
            field = value
            startQueued()
        }

    val downloadIndex: DownloadIndex
        get() = index

    /** The queued and downloading ones, in the order in which they were added. */
    internal val currentDownloads: List<Download>
        get() = index.getDownloads(Download.STATE_QUEUED, Download.STATE_DOWNLOADING).downloads

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Queues [request]; one with the same id that is queued or downloading is left as it is, any other restarts. */
    @Synchronized
    internal fun addDownload(request: DownloadRequest) {
        val state = index.getDownload(request.id)?.state
        if (state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING) return
        change(Download(request, Download.STATE_QUEUED, C.LENGTH_UNSET, 0))
        startQueued()
    }

    @Synchronized
    internal fun removeDownload(id: String) {
        val download = index.getDownload(id) ?: return
        running.remove(id)
        index.removeDownload(id)
        downloaderFactory.remove(download.request)
        val removed = Download(download.request, Download.STATE_REMOVING, download.contentLength, download.bytesDownloaded)
        mainHandler.post {
            listeners.forEach { it.onDownloadChanged(this, removed) }
            listeners.forEach { it.onDownloadRemoved(this, removed) }
        }
        startQueued()
    }

    @Synchronized
    internal fun removeAllDownloads() {
        index.getDownloads().downloads.forEach { removeDownload(it.request.id) }
    }

    /** Writes [download] to the index and reports it. Called with the lock held. */
    private fun change(download: Download) {
        index.putDownload(download)
        mainHandler.post { listeners.forEach { it.onDownloadChanged(this, download) } }
    }

    /** Starts queued downloads while fewer than [maxParallelDownloads] run. Called with the lock held. */
    private fun startQueued() {
        for (download in index.getDownloads(Download.STATE_QUEUED).downloads) {
            if (running.size >= maxParallelDownloads) return
            val request = download.request
            change(Download(request, Download.STATE_DOWNLOADING, C.LENGTH_UNSET, 0))
            running[request.id] = thread(isDaemon = true, name = "DownloadManager") { fetch(request) }
        }
    }

    /** Runs on the download's own thread. */
    private fun fetch(request: DownloadRequest) {
        val self = Thread.currentThread()
        val part = try {
            downloaderFactory.fetch(request) { length, bytes ->
                synchronized(this) {
                    val mine = running[request.id] === self
                    if (mine) index.putDownload(Download(request, Download.STATE_DOWNLOADING, length, bytes))
                    mine
                }
            }
        } catch (e: IOException) {
            null
        }
        synchronized(this) {
            if (running[request.id] !== self) {
                part?.delete()
                return
            }
            running.remove(request.id)
            val last = index.getDownload(request.id)!!
            if (part != null && downloaderFactory.commit(request, part)) {
                change(Download(request, Download.STATE_COMPLETED, last.bytesDownloaded, last.bytesDownloaded))
            } else {
                part?.delete()
                change(Download(request, Download.STATE_FAILED, last.contentLength, last.bytesDownloaded))
            }
            startQueued()
        }
    }
}
