/*
 * Drives SignUpActivity under Robolectric by filling its four fields and pressing sign-up, then
 * checks each field's error, the toast and the user FirebaseAuth ends with. A failed check leaves
 * nobody signed in and the screen open; valid input creates a user with the given display name and
 * closes the screen.
 */
package com.calretra

import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {
    private val auth = FirebaseAuth.getInstance()

    /** Fills the four fields, presses sign-up and returns the errors of the fields, in their order. */
    private fun signUp(a: SignUpActivity, vararg values: String): List<CharSequence?> {
        // values needs four entries, one per field in this order; fewer makes values[i] throw.
        val fields = listOf(R.id.ed_name_signUp, R.id.ed_email_signUp, R.id.ed_pass_signUp, R.id.ed_pass_confirm_signUp)
            .map { a.findViewById<EditText>(it) }
        fields.forEachIndexed { i, f -> f.setText(values[i]); f.error = null }
        a.findViewById<View>(R.id.btn_signUp).performClick()
        idle()
        return fields.map { it.error }
    }

    @Test
    fun checksStopSignUpAndGoodInputCreatesTheNamedUser() {
        auth.signOut()
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // Each failure is read from its own field: a two-letter name, an email without a domain
        // ending ("ali@mail"), a five-character password, then passwords that differ.
        assertEquals("الاسم غير صالح", signUp(a, "Al", "ali@mail.com", "secret1", "secret1")[0])
        assertEquals("البريد الإلكتروني غير صالح !", signUp(a, "Ali", "ali@mail", "secret1", "secret1")[1])
        assertEquals("يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام", signUp(a, "Ali", "ali@mail.com", "12345", "12345")[2])
        assertEquals("لايوجد تطابق", signUp(a, "Ali", "ali@mail.com", "secret1", "secret2")[3])
        assertNull(auth.currentUser)
        assertFalse(a.isFinishing)

        signUp(a, "Ali", "ali@mail.com", "secret1", "secret1")
        assertEquals("Ali", auth.currentUser?.displayName)
        assertEquals("ali@mail.com", auth.currentUser?.email)
        assertTrue(a.isFinishing)
    }

    @Test
    fun anEmailAlreadyUsedShowsItsText() {
        // The account exists before the screen opens, so signing up with the same address fails
        // with a toast and the screen stays.
        auth.createUserWithEmailAndPassword("taken@mail.com", "secret1")
        auth.signOut()
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        signUp(a, "Huda", "taken@mail.com", "secret9", "secret9")
        assertEquals("يوجد مستخدم مسجل بهذا البريد الإلكتروني", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }
}
