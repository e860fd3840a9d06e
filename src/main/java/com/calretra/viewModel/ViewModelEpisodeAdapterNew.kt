/*
 * Gives the UI access to watched-episode storage in the Room database through ViewRepository.
 * delete and watchesInsert launch on the IO dispatcher in viewModelScope and return the Job, and
 * that work is cancelled when the ViewModel is cleared.
 */
package com.calretra.viewModel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.calretra.Models.WatchedEpisode
import com.calretra.database.ViewRepository
import com.com.calretra.database.MyListRoomDb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ViewModelEpisodeAdapterNew(application: Application) : AndroidViewModel(application) {
    private val repository: ViewRepository
    init {
        val dao=MyListRoomDb.getDatabase(application).viewDao()
        repository=ViewRepository(dao)
    }

    var exists:Boolean?=null

    fun delete(id:String): Job = viewModelScope.launch(Dispatchers.IO){
        repository.delete(id)
    }
    fun watchesInsert(watchedEpisode: WatchedEpisode): Job =viewModelScope.launch(Dispatchers.IO){
        repository.watchesInsert(watchedEpisode)
    }
    /**
     * Unlike the writes, this calls the repository on the caller's thread and returns its result
     * directly.
     */
    fun checkWatched(id: String):Boolean?  {
        return repository.checkWatched(id)
    }

}
