// Stand-in for Google Sign-In (sign-in service): the sign-in intent goes nowhere; an account comes only from the result intent.
//
// getSignedInAccountFromIntent reads the result intent's string extras "id", "idToken", "email" and "displayName";
// without "id" (or without an intent) the task fails with an ApiException. The e-mail and name go with the id token
// to the Firebase Auth stand-in, which gives them to the user that signInWithCredential makes.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GoogleAuthProvider

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val task = Task<GoogleSignInAccount>()
        val id = data?.getStringExtra("id") ?: return task.apply { setException(ApiException("12501: no account in the sign-in result")) }
        val idToken = data.getStringExtra("idToken")
        if (idToken != null) GoogleAuthProvider.accounts[idToken] = data.getStringExtra("email") to data.getStringExtra("displayName")
        return task.apply { setResult(GoogleSignInAccount(id, idToken)) }
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent get() = Intent("com.google.android.gms.auth.api.signin.SIGN_IN")
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount internal constructor(val id: String?, val idToken: String?)
