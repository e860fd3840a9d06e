/*
 * Handles a click that opens a contact dialog. Signed-out users get a toast and the fragment's
 * login dialog instead. Signed-in users get an AlertDialog with a transparent background, built
 * from an inflated layout. Its send button is wired to the nested SendClickListener, which reads
 * the typed message and, if it is non-empty, hands it to the fragment's sendProblem along with the
 * user's email, the dialog and its progress bar. The nested class reaches the fragment through the
 * outer listener, so it must be given that instance.
 */
package com.calretra.ui.settings

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.calretra.R
import com.google.android.material.textfield.TextInputEditText

class ContactUsClickListener(private val fragment: SettingsFragment, private val face: Typeface) :
    View.OnClickListener {
    class SendClickListener(
        private val listener: ContactUsClickListener,
        private val message: TextInputEditText,
        private val email: String,
        private val dialog: AlertDialog,
        private val progress: ProgressBar
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            val text = message.text.toString()
            // Only an empty string is rejected, so a message made only of spaces still goes on to
            // sendProblem.
            if (text.isEmpty()) {
                Toast.makeText(listener.fragment.activity, "يرجى كتابة رسالتك", Toast.LENGTH_SHORT)
                    .show()
            } else {
                listener.fragment.sendProblem(message.text.toString(), email, dialog, progress)
            }
        }

    }

    override fun onClick(v: View?) {
        // The email sent with the message comes from the current user, so without one the click
        // ends after offering the login dialog.
        if (fragment.auth.currentUser == null) {
            Toast.makeText(fragment.activity ,"يجب عليك تسجيل الدخول اولاً",Toast.LENGTH_SHORT).show()
            fragment.showDialogLogin(face)
            return
        }
        val builder = AlertDialog.Builder(fragment.activity!!)
        val view = LayoutInflater.from(fragment.activity).inflate(R.layout.layout_contact_us, null)
        val btnSend = view!!.findViewById<Button>(R.id.btn_send_contact_us)
        val editText = view.findViewById<TextInputEditText>(R.id.ed_contact_us)
        val progress = view.findViewById<ProgressBar>(R.id.progress_contact_us)
        val txtTitle = view.findViewById<TextView>(R.id.title_contact_us)
        // When the email is null, toString on the nullable value yields the text "null" instead of
        // throwing.
        val email = fragment.auth.currentUser?.email.toString()
        builder.setView(view)
        // This local font shadows the constructor's face, which is used only for the login dialog
        // above.
        val face = Typeface.createFromAsset(fragment.activity!!.assets, "fonts/font1.ttf")
        txtTitle.typeface = face
        btnSend.typeface = face
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // The send listener is attached after show() and keeps the dialog and progress bar so
        // sendProblem can act on them.
        btnSend.setOnClickListener(SendClickListener(this, editText, email, dialog, progress))

    }

}
