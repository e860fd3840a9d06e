/*
 * Builds the signed-in user's account screen from FirebaseAuth. It shows the display name and
 * email, offers a panel for editing the display name, and signs the user out. onCreateView fills
 * the lateinit fields and wires the buttons. createName then uses those fields to send the profile
 * update and, when the asynchronous task completes, refresh the name label and hide the panel and
 * progress bar.
 */
package com.calretra.ui.account

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.calretra.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest

class AccountFragment : Fragment() {

    /**
     * These four are fields rather than locals because createName's completion listener uses them
     * after onCreateView has returned.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var RlChangeName: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvName: TextView

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_account, container, false)
        auth = FirebaseAuth.getInstance()
        // The font is loaded once from the app's assets and applied to the buttons and labels
        // below.
        val tf = Typeface.createFromAsset(activity?.assets, "fonts/font1.ttf")
        val btnLogOut: Button = root.findViewById(R.id.btn_logOut)
        val btnChangeName: Button = root.findViewById(R.id.btn_change_name)
        val btn_confirm_change_name: Button = root.findViewById(R.id.btn_confirm_change_name)
        val btn_cancel_change_name: Button = root.findViewById(R.id.btn_cancel_change_name)
        val edChangeName: EditText = root.findViewById(R.id.ed_name_change)
        val tvEmail: TextView = root.findViewById(R.id.tv_email)
        val titleName: TextView = root.findViewById(R.id.titleName)
        val titleEmail: TextView = root.findViewById(R.id.titleEmail)
        RlChangeName = root.findViewById(R.id.RlChangeName)
        progressBar = root.findViewById(R.id.progress_changeName)
        tvName = root.findViewById(R.id.tv_name)
        val currentUser = auth.currentUser
        // With no signed-in user, the hosting activity is asked to finish.
        if( currentUser==null){
            activity?.finish()
        }

        btnChangeName.setTypeface(tf)
        btnLogOut.setTypeface(tf)
        titleEmail.setTypeface(tf)
        titleName.setTypeface(tf)
        tvName.setTypeface(tf)
        tvEmail.setTypeface(tf)

        tvName.text = auth.currentUser?.displayName.orEmpty()
        tvEmail.text = auth.currentUser?.email.toString()

        btnChangeName.setOnClickListener {
            // The change button is disabled while the panel is open, so it cannot be opened again;
            // cancel or a successful save re-enables it.
            btnChangeName.setEnabled(false)
            RlChangeName.visibility = View.VISIBLE
        }

        btn_confirm_change_name.setOnClickListener {
            val name = edChangeName.text.toString()
            // Only lengths 3 through 19 pass: a 2-character name is rejected, while a 5-character
            // name goes to createName.
            if (name.length > 2 && name.length < 20) {
                createName(name, btnChangeName)
            } else {
                // Otherwise an error is shown on the field and focus returns to it so the user can
                // retype.
                edChangeName.setError("الاسم غير صالح")
                edChangeName.requestFocus()
            }
        }
        btn_cancel_change_name.setOnClickListener {
            btnChangeName.setEnabled(true)
            RlChangeName.visibility = View.GONE
        }
        btnLogOut.setOnClickListener {
            // The FirebaseAuth session is cleared before the activity closes.
            auth.signOut()
            activity?.finish()
        }

        return root
    }

    private fun createName(name: String, btnChangeName: Button) {
        // The progress bar is shown before the request, and both completion branches hide it
        // again.
        progressBar.visibility = View.VISIBLE
        val user = auth.currentUser
        val profileupdate = UserProfileChangeRequest.Builder().setDisplayName(name).build()

        // Without a current user, no update is sent.
        if (user != null) {
            val updateTask = user.updateProfile(profileupdate)
            updateTask?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    btnChangeName.setEnabled(true)
                    // After success, the label is reread from auth.currentUser rather than taken
                    // from name.
                    tvName.text = auth.currentUser?.displayName.toString()
                    Toast.makeText(activity, "تم تغيير الاسم", Toast.LENGTH_SHORT).show()
                    RlChangeName.visibility = View.GONE
                    progressBar.visibility = View.GONE
                } else {
                    // On failure, the panel stays open with the typed name so the user can try
                    // again.
                    Toast.makeText(activity, "فشل في الحفظ حاول مرة اخرى", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }
        }
    }
}
