/*
 * Holds message, email and uid; time defaults to the construction moment.
 */
package com.calretra.Models

import java.util.Date

class ContactUs(var message: String, var email: String, var uid: String, var time: Date = Date())
