package com.calretra.ui.fetchUrl

import com.google.firebase.firestore.FirebaseFirestore

internal object FetchUrlDbClosure2 : () -> FirebaseFirestore {
    override fun invoke(): FirebaseFirestore = FirebaseFirestore.getInstance()
}
