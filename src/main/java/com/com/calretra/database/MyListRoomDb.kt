/*
 * Builds one shared Room database over three entity tables, created on first request from the
 * application context; callers reach its tables through the DAO accessor.
 */
package com.com.calretra.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.calretra.Models.EntityViews
import com.calretra.Models.ItemDataDownload
import com.calretra.Models.WatchedEpisode
import com.calretra.database.ViewDao

@Database(entities = [EntityViews::class, WatchedEpisode::class, ItemDataDownload::class], version = 1, exportSchema = false)
abstract class MyListRoomDb : RoomDatabase() {

    abstract fun viewDao(): ViewDao

    companion object {
        /**
         * Volatile so an instance written under the lock is seen by threads that read it without
         * locking.
         */
        @Volatile
        private var INSTANCE: MyListRoomDb? = null

        fun getDatabase(context: Context): MyListRoomDb {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an activity; a schema
                // version change without a migration drops and recreates the tables.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MyListRoomDb::class.java,
                    "views_database"
                )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
