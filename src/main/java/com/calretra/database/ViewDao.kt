/*
 * Room data access for three tables. EntityViews and WatchedEpisode rows are only added, removed
 * or tested for presence by id, while ItemDataDownload rows are observed as a live list and fully
 * edited.
 */
package com.calretra.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.calretra.Models.EntityViews
import com.calretra.Models.ItemDataDownload
import com.calretra.Models.WatchedEpisode

@Dao
interface ViewDao {
    // in the order the rows were added: DownloadsAdapter pairs them with the download index
    @Query("SELECT * FROM ItemDataDownload ORDER BY rowid")
    fun getDownloads(): LiveData<List<ItemDataDownload>>

    /**
     * IGNORE leaves an existing row with the same key untouched, so repeating an insert keeps the
     * first row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(view: EntityViews)

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM EntityViews WHERE id = :id)")
    fun check(id: String): Boolean

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun watchesInsert(view: WatchedEpisode)

    @Query("DELETE FROM WatchedEpisode WHERE id = :id")
    fun delete(id: String)

    @Query("SELECT EXISTS(SELECT 1 FROM WatchedEpisode WHERE id = :id)")
    fun checkWatched(id: String): Boolean

    /**
     * REPLACE deletes a row with a clashing key and writes this one, unlike the IGNORE inserts
     * above.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDownload(download: ItemDataDownload)

    @Delete
    fun deleteDownload(download: ItemDataDownload)

    @Query("DELETE FROM ItemDataDownload")
    fun deleteAll()

    @Query("DELETE FROM ItemDataDownload WHERE id = :id")
    fun deleteById(id: String)

    /**
     * Matches by primary key; a download with no stored row changes nothing.
     */
    @Update
    fun update(download: ItemDataDownload)
}
