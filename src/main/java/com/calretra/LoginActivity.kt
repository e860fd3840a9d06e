/*
 * Runs the login screen, which signs a user in with Firebase by email and password or with a
 * Google account, and which can send a password reset email. onCreate sets up the font, the
 * Firebase instance and the Google client, then wires the buttons; the later methods run from
 * those click handlers or from activity callbacks. Google sign-in goes from signInGoogle through
 * onActivityResult into firebaseAuthWithGoogle. Every sign-in path shows the progress_login bar
 * first, and each result branch hides it again. The activity closes itself whenever a Firebase
 * user is signed in, both after a successful sign-in and in onResume.
 */
package com.calretra

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.calretra.Utils.Common
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {

    private val TAG = "LoginActivityTAG"
    // Loaded in onCreate and applied to the toolbar, buttons and dialog text, so any view styled
    // with it must be created after onCreate has run.
    private lateinit var face: Typeface
    // Request code passed to startActivityForResult in signInGoogle; onActivityResult handles only
    // results carrying this same value.
    private val RC_SIGN_IN = 2
    private lateinit var googleSignInClient: GoogleSignInClient
    // Set in onCreate and used later by onResume, the reset email and the Google credential
    // sign-in, all of which run only after onCreate.
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        face = Typeface.createFromAsset(assets, "fonts/font1.ttf")

        setSupportActionBar(toolbarLogin)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        titleToolbarLogin.typeface = face

        auth = FirebaseAuth.getInstance()


        btn_login.typeface = face
        btn_login_google.typeface = face
        tv_create_account.typeface = face
        tv_forget_pass.typeface = face
        tv_or.typeface = face


        // Asks Google for an ID token issued for the web client ID; firebaseAuthWithGoogle turns
        // that token into a Firebase credential, so without requestIdToken the account's idToken
        // would not be filled in.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)


        btn_login_google.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The connectivity check runs before the Google flow starts, so when offline the
                // progress bar is never shown and only a toast appears.
                if (Common.isInternetAvailable(this@LoginActivity)) {
                    signInGoogle()
                } else {
                    Toast.makeText(this@LoginActivity, resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()

                }
            }

        })

        btn_login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val internetIsConnected = Common.isInternetAvailable(this@LoginActivity)
                if (internetIsConnected) {
                    // Both fields are trimmed before checking, so for example "  abc123 " is
                    // validated and sent as "abc123".
                    val email = ed_email_login.text.toString().trim()
                    val pass = ed_pass_login.text.toString().trim()


                    // The checks run in order and stop at the first failure: empty email, then
                    // email format, then password length, each setting an inline error and
                    // focusing that field.
                    if (email.isEmpty()) {
                        ed_email_login.error = "هذا الحقل مطلوب !"
                        ed_email_login.requestFocus()
                        return

                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        ed_email_login.error = "البريد الإلكتروني غير صالح !"
                        ed_email_login.requestFocus()
                        return
                    }
                    // Rejects anything of five characters or fewer: "abc12" (5) fails, while
                    // "abc123" (6) goes on to signIn.
                    if (pass.length <= 5) {
                        ed_pass_login.error = "يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام"
                        ed_pass_login.requestFocus()
                        return
                    }

                    signIn(email, pass)

                } else {
                    Toast.makeText(
                        this@LoginActivity,
                        resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

        })
        tv_create_account.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Intent(this@LoginActivity, SignUpActivity::class.java).also {
                    it.putExtra("fragment", 3)
                    startActivity(it)
                }
            }
        })


        tv_forget_pass.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                showAlertForgetPass()

            }

        })
    }


    // Builds the reset dialog from an inflated layout, styles its text with the shared font and
    // shows it; the send button validates the email and passes the dialog to sendMessagePassReset
    // so it can be dismissed on success.
    private fun showAlertForgetPass() {
        val builder = AlertDialog.Builder(this)
        val v = LayoutInflater.from(this).inflate(R.layout.layout_forget_pass, null)
        builder.setView(v)
        val dialog = builder.create()
        // Replaces the dialog window's default background with a transparent one, so the inflated
        // layout supplies the visible background.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val titleAlert: TextView = v.findViewById(R.id.title_pass_reset)
        val msgAlert: TextView = v.findViewById(R.id.msg_pass_reset)
        val edEmail: EditText = v.findViewById(R.id.ed_email_pass_reset)
        val btnSend: Button = v.findViewById(R.id.btn_send_pass_reset)
        val progressSendPassReset: android.widget.ProgressBar =
            v.findViewById(R.id.progress_pass_reset)

        titleAlert.typeface = face
        msgAlert.typeface = face
        btnSend.typeface = face

        dialog.show()


        btnSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Unlike the login form, this text is not trimmed, so an address typed with a
                // trailing space fails the format check.
                val email = edEmail.text.toString()
                if (email.isEmpty()) {
                    edEmail.error = "هذا الحقل مطلوب !"
                    edEmail.requestFocus()
                    return

                }
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    edEmail.error = "البريد الإلكتروني غير صالح !"
                    edEmail.requestFocus()
                    return
                }
                sendMessagePassReset(email, progressSendPassReset, btnSend, dialog)
            }

        })

    }

    // Disables the send button and shows the progress bar while Firebase sends the reset email,
    // which keeps the user from sending again while a request is pending. Both outcomes restore
    // the button and hide the bar, but only success closes the dialog.
    private fun sendMessagePassReset(
        email: String,
        progressBar: ProgressBar,
        btnSend: Button,
        dialog: AlertDialog
    ) {
        btnSend.isEnabled = false
        progressBar.visibility = View.VISIBLE
        auth.sendPasswordResetEmail(email)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        Log.d(TAG, "Email sent.")
                        progressBar.visibility = View.GONE
                        btnSend.isEnabled = true
                        dialog.dismiss()
                        Toast.makeText(this@LoginActivity, "تم الإرسال", Toast.LENGTH_SHORT).show()
                    } else {
                        // If there is no exception or no message, toString() gives the text
                        // "null". That never equals the no_user string, so the generic failure
                        // toast is shown.
                        val exception = task.exception?.message.toString()
                        progressBar.visibility = View.GONE
                        btnSend.isEnabled = true
                        // Picks the error toast by comparing the exception's message text with the
                        // no_user string resource. Any other message, or a change in the wording,
                        // falls through to the generic failure toast.
                        if (exception == resources.getString(R.string.no_user)) {
                            Toast.makeText(
                                this@LoginActivity,
                                "هذا البريد الإلكتروني غير مسجل في خوادمنا",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                this@LoginActivity,
                                "فشل في الإرسال يرجى المحاولة مرة اخرى",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })

    }

    // Shows progress_login, then signs in with Firebase by email and password. On success it
    // closes the activity; on failure it picks an error toast from the exception message. The
    // local auth here shadows the field but comes from the same getInstance call.
    private fun signIn(email: String, pass: String) {
        val progressLogin: ProgressBar = this.findViewById(R.id.progress_login)
        progressLogin.visibility = View.VISIBLE
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword(email, pass).addOnCompleteListener(
            object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        Toast.makeText(this@LoginActivity, "تم تسجيل الدخول", Toast.LENGTH_SHORT)
                            .show()
                        val progressSubscribe: ProgressBar = this@LoginActivity.findViewById(R.id.progress_login)
                        progressSubscribe.visibility = View.GONE

                        this@LoginActivity.finish()

                    } else {
                        val progressSubscribe: ProgressBar = this@LoginActivity.findViewById(R.id.progress_login)
                        progressSubscribe.visibility = View.GONE
                        val errorMassage = task.exception?.message.toString()
                        // Only a message exactly equal to the password_is_invalid resource gives
                        // the wrong email or password toast. Every other failure, including a null
                        // exception that becomes "null", shows the general error toast.
                        if (errorMassage == resources.getString(R.string.password_is_invalid)) {
                            Toast.makeText(
                                this@LoginActivity,
                                "البريد الإلكتروني أو كلمة المرور خاطئة",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@LoginActivity,
                                "خطأ في التسجيل ! حاول مرة اخرى",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            }
        )


    }


    // Shows the progress bar before leaving for Google's account picker. It stays visible until
    // onActivityResult hides it on failure or firebaseAuthWithGoogle hides it after the Firebase
    // call finishes.
    private fun signInGoogle() {
        val progressSubscribe: ProgressBar = this.findViewById(R.id.progress_login)
        progressSubscribe.visibility = View.VISIBLE
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when the picker fails or is cancelled, which sends
            // control to the catch block. That block hides the progress bar and shows a failure
            // snackbar.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                val progressSubscribe: ProgressBar = this.findViewById(R.id.progress_login)
                progressSubscribe.visibility = View.GONE
                Snackbar.make(this.findViewById(R.id.main_layout), "فشل في التسجيل حاول مرة اخرى", Snackbar.LENGTH_SHORT).show()

                Log.w(TAG, "Google sign in failed", e)
            }

        }
    }


    // Exchanges the Google account's ID token for a Firebase credential and signs in with it. A
    // null second argument means no access token is passed. On success it shows the user's email
    // in a snackbar and finishes the activity.
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.id!!)


        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // Passing the activity makes this an activity-scoped listener, which Play services removes
        // when the activity stops.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val progressSubscribe: ProgressBar = this.findViewById(R.id.progress_login)
                    progressSubscribe.visibility = View.GONE
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")
                    val user = auth.currentUser
                    Snackbar.make(
                        this@LoginActivity.findViewById(R.id.main_layout),
                        "تم التسجيل بنجاح : " + user!!.email,
                        Snackbar.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    val progressSubscribe: ProgressBar = this.findViewById(R.id.progress_login)
                    progressSubscribe.visibility = View.GONE
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    Snackbar.make(this.findViewById(R.id.main_layout), "فشل في التسجيل حاول مرة اخرى", Snackbar.LENGTH_SHORT).show()
                }
            }
    }


    // Closes the screen whenever Firebase already holds a signed-in user. This covers returning to
    // it while already logged in, for example after coming back from SignUpActivity.
    override fun onResume() {
        super.onResume()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            finish()
        }
    }


    // Only the toolbar's up arrow, enabled in onCreate, is handled here, and it just finishes the
    // activity. Any other item returns false without calling the superclass.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return false
    }
}
