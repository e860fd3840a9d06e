/*
 * Thin pass-through from callers to ViewDao, adding no logic of its own beyond exposing the
 * downloads list once.
 */
package com.calretra.database

import androidx.lifecycle.LiveData
import com.calretra.Models.EntityViews
import com.calretra.Models.ItemDataDownload
import com.calretra.Models.WatchedEpisode

class ViewRepository(private val viewDao: ViewDao) {
    /**
     * Fetched once at construction; Room re-runs the query and pushes a new list whenever
     * ItemDataDownload changes, for as long as it is observed.
     */
    val allDownloads: LiveData<List<ItemDataDownload>> = viewDao.getDownloads()

    /**
     * These are suspend but call blocking DAO methods directly, so the work runs on whatever
     * dispatcher the calling coroutine uses.
     */
    suspend fun insert(element: EntityViews) {
        viewDao.insert(element)
    }

    suspend fun check(element: String): Boolean {
        return viewDao.check(element)
    }

    suspend fun watchesInsert(element: WatchedEpisode) {
        viewDao.watchesInsert(element)
    }

    suspend fun delete(element: String) {
        viewDao.delete(element)
    }

    /**
     * Not suspend, so callers can use it outside a coroutine, blocking on the query.
     */
    fun checkWatched(element: String): Boolean {
        return viewDao.checkWatched(element)
    }

    suspend fun insertDownload(element: ItemDataDownload) {
        viewDao.insertDownload(element)
    }

    suspend fun deleteDownload(element: ItemDataDownload) {
        viewDao.deleteDownload(element)
    }

    suspend fun deleteById(id: String) {
        viewDao.deleteById(id)
    }

    suspend fun update(element: ItemDataDownload) {
        viewDao.update(element)
    }

    suspend fun deleteAllDownloads() {
        viewDao.deleteAll()
    }

}
