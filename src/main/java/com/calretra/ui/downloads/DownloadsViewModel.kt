/*
 * Exposes stored download records to the UI and runs writes off the main thread. The constructor
 * opens the database, builds a repository over its DAO and keeps the repository's observable list.
 * Each write method launches a coroutine on the IO dispatcher in the view-model scope, so pending
 * writes are cancelled when the view model is cleared.
 */
package com.calretra.ui.downloads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.calretra.Models.ItemDataDownload
import com.calretra.database.ViewRepository
import com.com.calretra.database.MyListRoomDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DownloadsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: ViewRepository
    // LiveData gives us updated downloads when they change.
    val allDownloads: LiveData<List<ItemDataDownload>>

    init {
        val dao = MyListRoomDb.getDatabase(application).viewDao()
        repository = ViewRepository(dao)
        allDownloads = repository.allDownloads
    }

    /**
     * Returns the launched Job so callers can wait for or cancel the write.
     */
    fun insert(download: ItemDataDownload): Job = viewModelScope.launch(Dispatchers.IO) {
        repository.insertDownload(download)
    }

    fun delete(download: ItemDataDownload): Job = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteDownload(download)
    }

    fun deleteAll(): Job = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteAllDownloads()
    }
}
