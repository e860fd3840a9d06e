/*
 * Holds an episode id, name, optional URL list, feller flag and quality strings.
 */
package com.calretra.Models

data class ItemSeasons(
    var idEpisode:Int = 0,
    var name:String="",
    var urls: ArrayList<String>? = null,
    var feller:Boolean = false,
    var quality:ArrayList<String> = ArrayList()
)
