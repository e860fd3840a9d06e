// Stand-in for Firebase Auth (sign-in service): users held in memory for the process; no e-mail is ever sent.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAuth private constructor() {
    private val users = HashMap<String, FirebaseUser>() // by lower-case e-mail, or "google:<id token>"
    private val passwords = HashMap<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in users) return failed(EMAIL_IN_USE)
        passwords[key] = password
        return signIn(FirebaseUser(newUid(), email, null).also { users[key] = it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        val user = users[key] ?: return failed(NO_USER)
        return if (passwords[key] == password) signIn(user) else failed(WRONG_PASSWORD)
    }

    /** Succeeds for a known user; the stand-in has no mail to send. */
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (email.lowercase() in users) Task<Void>().apply { setResult(null) } else failed(NO_USER)

    /** A Google credential signs in the user of its id token, made on first use with the Google account's e-mail and name. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken ?: return failed("The supplied auth credential is malformed or has expired.")
        val (email, name) = GoogleAuthProvider.accounts[token] ?: (null to null)
        return signIn(users.getOrPut("google:$token") { FirebaseUser(newUid(), email, name) })
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Task<AuthResult>().apply { setResult(AuthResult(user)) }
    }

    private fun <T> failed(message: String) = Task<T>().apply { setException(Exception(message)) }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private const val NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted."
        private const val WRONG_PASSWORD = "The password is invalid or the user does not have a password."
        private const val EMAIL_IN_USE = "The email address is already in use by another account."
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, displayName: String?) {
    var displayName = displayName
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { displayName = it }
        return Task<Void>().apply { setResult(null) }
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?) = apply { this.displayName = displayName }

        fun build() = UserProfileChangeRequest(displayName)
    }
}

class AuthResult internal constructor(val user: FirebaseUser)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    // id token -> (e-mail, name) of the Google account it was given for; filled by the Google Sign-In stand-in
    internal val accounts = HashMap<String, Pair<String?, String?>>()

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}
