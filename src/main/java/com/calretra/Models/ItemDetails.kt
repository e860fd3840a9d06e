/*
 * Holds details with no constructor parameters; most fields are read-only with empty defaults,
 * while id, rate, seasons and urls have private setters, so only this class can change them.
 */
package com.calretra.Models

class ItemDetails {
    var id = 0
        private set
    val image = ""
    val length = ""
    val country = ""
    val name = ""
    val partsName = ""
    var rate = 0.0
        private set
    val story = ""
    val type = ""
    val year = ""
    val status = ""
    val quality = ""
    val ageGroup = ""
    val idType = ""
    var seasons: ArrayList<String>? = null
        private set
    var urls: ArrayList<String>? = null
        private set
    val quality_url: ArrayList<String> = arrayListOf()
    /**
     * Starts as the text "null", not a null reference, so null checks miss it; countSeasons
     * likewise.
     */
    var animeNote: String = "null"
    var countSeasons: String = "null"
    var season: String = ""
    var animeType: String = ""
    var countEpisode: String = ""
    var studios = ""
    var v2 = true
    var related = false
}
