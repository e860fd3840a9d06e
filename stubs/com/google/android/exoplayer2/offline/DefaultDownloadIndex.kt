// Small working replacement for ExoPlayer's DefaultDownloadIndex: in memory, in the order the downloads were added.
package com.google.android.exoplayer2.offline

import com.google.android.exoplayer2.database.DatabaseProvider

/**
 * Ignores databaseProvider, so entries vanish with the process, unlike ExoPlayer's database-backed
 * index.
 */
class DefaultDownloadIndex(@Suppress("UNUSED_PARAMETER") databaseProvider: DatabaseProvider) : WritableDownloadIndex {
    private val entries = LinkedHashMap<String, Download>()

    @Synchronized
    override fun getDownload(id: String): Download? = entries[id]

    @Synchronized
    override fun getDownloads(vararg states: Int) =
        DownloadCursor(entries.values.filter { states.isEmpty() || it.state in states })

    @Synchronized
    override fun putDownload(download: Download) {
        entries[download.request.id] = download
    }

    @Synchronized
    override fun removeDownload(id: String) {
        entries.remove(id)
    }
}
