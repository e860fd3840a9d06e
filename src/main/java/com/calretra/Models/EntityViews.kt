/*
 * Defines a Room entity whose table uses the string id as primary key.
 */
package com.calretra.Models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class EntityViews(@PrimaryKey val id: String, val name: String, val image: String)
