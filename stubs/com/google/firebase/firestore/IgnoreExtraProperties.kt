// Stand-in for Firestore's @IgnoreExtraProperties: a marker only, since toObject always leaves out stored fields the class lacks.
package com.google.firebase.firestore

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
