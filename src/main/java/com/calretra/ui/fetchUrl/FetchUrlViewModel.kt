/*
 * Runs download-record writes off the main thread: init builds a ViewRepository from the
 * database's view DAO, and each method passes its argument to the matching repository call inside
 * viewModelScope on Dispatchers.IO and returns the launched Job. Pending work is cancelled when
 * the ViewModel is cleared, and separate calls run as independent coroutines with no ordering
 * between them.
 */
package com.calretra.ui.fetchUrl

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calretra.Models.ItemDataDownload
import com.calretra.database.ViewRepository
import com.com.calretra.database.MyListRoomDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FetchUrlViewModel(application: Application) : AndroidViewModel(application) {


    private val repository: ViewRepository

    init {

        val viewDao = MyListRoomDb.getDatabase(application).viewDao()
        repository = ViewRepository(viewDao)
    }

    /***************** downloads **********************/

    fun insertDownload(download: ItemDataDownload) = viewModelScope.launch(Dispatchers.IO) {
        repository.insertDownload(download)
    }

    fun deleteDownload(download: ItemDataDownload) = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteDownload(download)
    }

    fun deleteById(id: String) = viewModelScope.launch(Dispatchers.IO) {
        repository.deleteById(id)
    }

    fun update(download: ItemDataDownload) = viewModelScope.launch(Dispatchers.IO) {
        repository.update(download)
    }



}
