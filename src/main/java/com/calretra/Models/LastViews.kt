/*
 * Records one viewed item; every field but time is nullable, and time defaults to construction
 * time.
 */
package com.calretra.Models

import java.util.Date

data class LastViews(
        var id:Int? = 0,
        var image:String? = "",
        var name:String? = "",
        var idType:String? = "",
        val time:Date = Date(),
        var episode:String? = "",
        var v2:Boolean= false)
