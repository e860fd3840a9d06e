/*
 * Function object returning the shared Firestore instance, fetched only when invoked.
 */
package com.calretra.ui.fetchUrl

import com.google.firebase.firestore.FirebaseFirestore

internal object FirestoreInitializer : () -> FirebaseFirestore {
    override fun invoke(): FirebaseFirestore = FirebaseFirestore.getInstance()
}
