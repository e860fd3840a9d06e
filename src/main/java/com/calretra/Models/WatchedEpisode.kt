/*
 * A Room entity whose only column, the string id, is also its primary key.
 */
package com.calretra.Models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class WatchedEpisode(@PrimaryKey val id: String)
