/*
 * Defines a data class where every property has a default, so ItemData() builds an empty item;
 * only name is read-only.
 */
package com.calretra.Models

data class ItemData(
              var id: Int = 0, var image: String = "", val name: String = "",
              var idType: String = "",
              var type: String = "",
              var allowReading: Boolean = true,
              var v2: Boolean = false,
              var animeType: String =""

)
