/*
 * Drives LoginActivity under Robolectric by typing into its fields, clicking its buttons and
 * idling the main looper so FirebaseAuth task listeners run, then checks field errors, toasts, the
 * signed-in user and whether the screen finishes. Each test creates or signs out its user first so
 * the screen opens with nobody signed in.
 */
package com.calretra

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val auth = FirebaseAuth.getInstance()

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Both errors are cleared before the click, so an assertion afterwards sees only what this
     * attempt raised.
     */
    private fun login(a: LoginActivity, email: String, pass: String) {
        a.findViewById<EditText>(R.id.ed_email_login).apply { setText(email); error = null }
        a.findViewById<EditText>(R.id.ed_pass_login).apply { setText(pass); error = null }
        a.findViewById<android.view.View>(R.id.btn_login).performClick()
        idle()
    }

    @Test
    fun fieldChecksStopLoginAndGoodDetailsSignIn() {
        // Creates the account, then signs out so the screen starts logged out.
        auth.createUserWithEmailAndPassword("sara@mail.com", "secret1")
        auth.signOut()
        val a = open()
        val email = a.findViewById<EditText>(R.id.ed_email_login)
        login(a, "", "secret1")
        assertEquals("هذا الحقل مطلوب !", email.error)
        login(a, "sara@", "secret1")
        assertEquals("البريد الإلكتروني غير صالح !", email.error)
        login(a, "sara@mail.com", "12345")
        assertEquals("يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام", a.findViewById<EditText>(R.id.ed_pass_login).error)
        assertNull(auth.currentUser)

        login(a, "sara@mail.com", "secret1")
        assertEquals("sara@mail.com", auth.currentUser?.email)
        assertTrue(a.isFinishing)
    }

    @Test
    fun wrongPasswordAndUnknownEmailShowTheirTexts() {
        auth.createUserWithEmailAndPassword("omar@mail.com", "secret1")
        auth.signOut()
        val a = open()
        login(a, "omar@mail.com", "wrong12")
        assertEquals("البريد الإلكتروني أو كلمة المرور خاطئة", ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)

        // The forgotten-password link opens a dialog with its own email field and send button; an
        // unregistered address gets a toast.
        a.findViewById<android.view.View>(R.id.tv_forget_pass).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.ed_email_pass_reset)!!.setText("nobody@mail.com")
        dialog.findViewById<android.view.View>(R.id.btn_send_pass_reset)!!.performClick()
        idle()
        assertEquals("هذا البريد الإلكتروني غير مسجل في خوادمنا", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun googleAccountInTheResultSignsIn() {
        auth.signOut()
        val a = open()
        // The Google button starts an activity for a result; the test answers with RESULT_OK and
        // an account's id, token and email, and sign-in uses that account.
        a.findViewById<android.view.View>(R.id.btn_login_google).performClick()
        val account = Intent().putExtra("id", "g1").putExtra("idToken", "tok1").putExtra("email", "g@gmail.com")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, account)
        idle()
        assertEquals("g@gmail.com", auth.currentUser?.email)
        assertTrue(a.isFinishing)
    }
}
