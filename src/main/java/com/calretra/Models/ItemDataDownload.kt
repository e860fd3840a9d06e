/*
 * Defines a Room entity keyed by string id; data-class equality compares all six properties.
 */
package com.calretra.Models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ItemDataDownload(@PrimaryKey val id: String, val name: String, val url: String, val idEpisode: Int, val image: String, val type: Int)
