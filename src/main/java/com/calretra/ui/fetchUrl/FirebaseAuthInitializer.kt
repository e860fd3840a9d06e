/*
 * Function object returning the shared FirebaseAuth instance, fetched only when invoked.
 */
package com.calretra.ui.fetchUrl

import com.google.firebase.auth.FirebaseAuth

internal object FirebaseAuthInitializer : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
