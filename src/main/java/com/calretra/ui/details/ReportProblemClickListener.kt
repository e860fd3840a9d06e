/*
 * Opens a report dialog over DetailsTVShowActivity, with a transparent window background and the
 * given font on its label and button. Each click inflates a new dialog. Its send button rejects
 * empty text. Otherwise it passes the text, the dialog and the dialog's progress bar to
 * activity.sendProblem, and leaves closing the dialog and showing progress to that method.
 */
package com.calretra.ui.details

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.calretra.R

internal class ReportProblemClickListener(private val activity: DetailsTVShowActivity, private val face: Typeface) : View.OnClickListener {
    override fun onClick(v: View) {
        val alert = AlertDialog.Builder(activity)
        // The root is null because the AlertDialog supplies the parent once setView is called.
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_report, null)

        val btn_send = view.findViewById<Button>(R.id.btn_send_report)
        val ed_report = view.findViewById<EditText>(R.id.ed_report)
        val text = view.findViewById<TextView>(R.id.text_report)
        val progress = view.findViewById<ProgressBar>(R.id.progress_report)

        alert.setView(view)
        text.typeface = face
        btn_send.typeface = face

        val alertDialog = alert.create()
        // The window exists after create(), so the background is set before show().
        val window = alertDialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()

        btn_send.setOnClickListener {
            // Only an empty string is rejected; whitespace-only text is sent. On rejection the
            // dialog stays open.
            if (ed_report.text.toString().isEmpty()) {
                Toast.makeText(activity, "الرجاء كتابة المشكلة", Toast.LENGTH_SHORT).show()
            } else {
                val report: String = ed_report.text.toString()
                // This listener neither dismisses the dialog nor touches the progress bar itself.
                activity.sendProblem(report, alertDialog, progress)
            }
        }
    }
}
