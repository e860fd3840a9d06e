/*
 * Records a titled item with image, type strings, three status flags and a timestamp that defaults
 * to creation time.
 */
package com.calretra.Models

import java.util.Date

data class Watched(
    var id: Int = 0,
    var name: String = "",
    var image: String = "",
    var idType: String = "",
    var v2: Boolean = true,
    var animeType: String = "",
    var type: String = "",
    var watching_now: Boolean = false,
    var would_like_watch_it: Boolean = false,
    var watched_done: Boolean = false,
    var time: Date = Date()
)
