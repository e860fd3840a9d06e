package com.calretra.ui.fetchUrl

import com.google.firebase.auth.FirebaseAuth

internal object FetchUrlAuthClosure2 : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
