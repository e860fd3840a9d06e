package com.calretra.database

import androidx.lifecycle.LiveData
import com.calretra.Models.EntityViews
import com.calretra.Models.ItemDataDownload
import com.calretra.Models.WatchedEpisode

interface ViewDao {
    fun getAlphabetizedDownloads(): LiveData<List<ItemDataDownload>>

    fun insert(view: EntityViews)

    fun check(id: String): Boolean

    fun watchesInsert(view: WatchedEpisode)

    fun delete(id: String)

    fun checkWatched(id: String): Boolean

    fun insertDownload(download: ItemDataDownload)

    fun deleteDownload(download: ItemDataDownload)

    fun deleteAll()

    fun deleteById(id: String)

    fun update(download: ItemDataDownload)
}
