/*
 * Wraps a ViewRepository from the Room view DAO. Delete and insert calls go out as background
 * coroutines, and checkWatched is answered on the calling thread.
 */
package com.calretra.ui.details

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calretra.Models.WatchedEpisode
import com.calretra.database.ViewRepository
import com.com.calretra.database.MyListRoomDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ViewModelDetailsNewTV(application: Application): AndroidViewModel(application) {
    var exists: Boolean?=null
    private val repository: ViewRepository

    init {
        val viewDao = MyListRoomDb.getDatabase(application).viewDao()
        repository = ViewRepository(viewDao)
    }

    fun delete(id: String)=viewModelScope.launch (Dispatchers.IO){
        repository.delete(id)
    }

    /**
     * Returns the launched Job. A caller that must see the new row before calling checkWatched can
     * join it, since launch alone does not wait.
     */
    fun watchesInsert(watchedEpisode: WatchedEpisode)=viewModelScope.launch(Dispatchers.IO){
        repository.watchesInsert(watchedEpisode)
    }

    /**
     * The Boolean? from the repository is returned as is, so callers must handle null as well as
     * true and false.
     */
    fun checkWatched(id: String): Boolean?{
        return repository.checkWatched(id)
    }
}
