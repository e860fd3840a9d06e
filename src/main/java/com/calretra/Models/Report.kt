/*
 * A plain class rather than a data class, so equality compares identity.
 */
package com.calretra.Models

import java.util.Date

class Report (
        var id:String,
        var message:String,
        var name:String,
        var email:String,
        var time:Date = Date()

)
