/*
 * Describes one saved list entry, with every property defaulted so Kotlin emits the no-argument
 * constructor that Firestore object mapping needs.
 */
package com.calretra.Models

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.Date

/**
 * Makes Firestore mapping skip stored fields that have no matching property.
 */
@IgnoreExtraProperties
data class MyList(
        var id:Int?=0,
        var idMyList:String = "",
        var image:String? = "",
        var name:String? = "",
        var idType:String? = "",
        val time:Date = Date(),
        var v2:Boolean= false,
        var animeType:String = "",
        var type:String = ""
)
