/*
 * Provides a sign-up screen that checks connectivity and the entered name, email and passwords,
 * then creates a Firebase email/password account and sets its display name. A click on the sign-up
 * button runs the checks in order and stops at the first failure, marking that field with an
 * error. Only when every check passes does createAccount run; it shows the progress indicator and,
 * on success, hands off to createName. createName updates the profile of the now signed-in user
 * and closes the screen however that update ends.
 */
package com.calretra

import android.graphics.Typeface
import android.os.Bundle
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.Toast.LENGTH_SHORT
import android.widget.Toast.makeText
import androidx.appcompat.app.AppCompatActivity
import com.calretra.Utils.Common
import com.google.android.exoplayer2.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import kotlinx.android.synthetic.main.activity_sign_up.*

class SignUpActivity : AppCompatActivity() {



    private val TAG = "SignUpActivityTAG"
    private lateinit var auth: FirebaseAuth
    // Loaded once in onCreate and applied to the toolbar title, the sign-up button and the
    // have-account text.
    private lateinit var face : Typeface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        auth = FirebaseAuth.getInstance()
        face = Typeface.createFromAsset(assets, "fonts/font1.ttf")

        setSupportActionBar(toolbarSignUp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        titleToolbarLogin.typeface = face
        btn_signUp.typeface = face
        tv_have_account.typeface = face






        btn_signUp.setOnClickListener {


            // Connectivity is checked before any field is read, so an offline click only shows a
            // toast.
            val isConnected: Boolean = Common.isInternetAvailable(this)

            if (!isConnected){

                makeText(this , resources.getString(R.string.no_internet) , LENGTH_SHORT).show()
            }else{

                // The name is not trimmed, so leading or trailing spaces count toward the length
                // check below, while email and passwords are trimmed.
                val name = ed_name_signUp.text.toString()
                val email = ed_email_signUp.text.toString().trim()
                val pass = ed_pass_signUp.text.toString().trim()
                val confirmPass = ed_pass_confirm_signUp.text.toString().trim()





                if (name.isEmpty()) {
                    ed_name_signUp!!.error = "هذا الحقل مطلوب !"
                    ed_name_signUp!!.requestFocus()
                    return@setOnClickListener
                }

                // Accepts 3 to 19 characters: "Al" (2) and any 20-character name are both
                // rejected.
                if (name.length <= 2 || name.length >= 20) {
                    ed_name_signUp!!.error = "الاسم غير صالح"
                    ed_name_signUp!!.requestFocus()
                    return@setOnClickListener
                }

                if (email.isEmpty()) {
                    ed_email_signUp.error = "هذا الحقل مطلوب !"
                    ed_email_signUp.requestFocus()
                    return@setOnClickListener
                }
                // The whole trimmed email must match the platform email pattern, not just a part
                // of it.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    ed_email_signUp!!.error = "البريد الإلكتروني غير صالح !"
                    ed_email_signUp!!.requestFocus()
                    return@setOnClickListener
                }

                // At least 6 characters after trimming are needed: "12345" fails, "123456" passes.
                if (pass.length <= 5) {
                    ed_pass_signUp!!.error = "يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام"
                    ed_pass_signUp!!.requestFocus()
                    return@setOnClickListener
                }
                if (confirmPass.length <= 5) {
                    ed_pass_confirm_signUp!!.error = "يجب ان تكون كلمة المرور على الأقل 6 احرف او ارقام"
                    ed_pass_confirm_signUp!!.requestFocus()
                    return@setOnClickListener
                }
                // Both fields get the mismatch error; focus ends on the confirm field because it
                // requests focus last.
                if (pass != confirmPass) {
                    ed_pass_signUp!!.error = "لايوجد تطابق"
                    ed_pass_signUp!!.requestFocus()

                    ed_pass_confirm_signUp!!.error = "لايوجد تطابق"
                    ed_pass_confirm_signUp!!.requestFocus()
                    return@setOnClickListener
                } else {

             createAccount(email, pass, name)
                }
            }



        }




        tv_have_account.setOnClickListener { finish() }

    }

       // The progress indicator stays visible until either this failure branch or createName hides
       // it.
       private fun createAccount(email: String, password: String, name: String) {

           progress_signUp.visibility = View.VISIBLE

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    // Account created, now set the display name
                    createName(name)


                } else {
                    progress_signUp.visibility = View.GONE

                    // A null exception or message becomes the text "null", which matches no
                    // resource and so leads to the generic error toast.
                    val error = task.exception?.message.toString()
                    Log.d(TAG , error)
                    // Only an exact match of the whole exception text with the string resource
                    // shows the already-registered message.
                    if(error == resources.getString(R.string.email_is_already ) ){

                        makeText(this,
                            "يوجد مستخدم مسجل بهذا البريد الإلكتروني" ,
                            LENGTH_SHORT).show()
                    }else{
                        // If sign up fails, display a message to the user.
                        makeText(this, "خطأ في التسجيل ! حاول مرة اخرى",
                            LENGTH_SHORT).show()
                    }



                }
            }
    }

    // Reads auth.currentUser, which Firebase sets to the new account after a successful creation;
    // if it is null, the safe calls skip the update entirely.
    private fun createName(name: String) {

        val user = auth.currentUser
        val profileUpdates: UserProfileChangeRequest = UserProfileChangeRequest.Builder()
            .setDisplayName(name)
            .build()
        user?.updateProfile(profileUpdates)
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "User profile updated.")
                    makeText(this , "تم تسجيل الدخول" , LENGTH_SHORT).show()
                    progress_signUp.visibility = View.GONE

                    finish()
                }else{
                    // A failed profile update still shows the same toast and closes the screen, so
                    // the account remains without a display name.
                    makeText(this , "تم تسجيل الدخول" , LENGTH_SHORT).show()
                    progress_signUp.visibility = View.GONE
                    finish()
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {


        // A null item falls to the else branch and returns false, leaving handling to the default
        // behaviour.
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return false
        }
    }


}
