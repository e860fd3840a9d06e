// Stand-in for ExoPlayer's DownloadIndex and WritableDownloadIndex: the downloads that the DownloadManager keeps.
package com.google.android.exoplayer2.offline

interface DownloadIndex {
    fun getDownload(id: String): Download?

    /** The downloads in the given states (all when none is given), in the order in which they were added. */
    fun getDownloads(vararg states: Int): DownloadCursor

    /** getDownloads() read as a property, as the episode adapters write it. */
    val downloads: DownloadCursor
        get() = getDownloads()
}

interface WritableDownloadIndex : DownloadIndex {
    /** Adds [download], or replaces the one with its id in its place. */
    fun putDownload(download: Download)

    fun removeDownload(id: String)
}
