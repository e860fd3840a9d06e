/*
 * Defines an all-default data class; v2 is nullable and defaults to null, not false.
 */
package com.calretra.Models

data class ItemDataSearch(var id: Int = 0, var name: String = "", var image: String = "", var idType: String = "", var v2: Boolean? = null, var animeType: String = "", )
