/*
 * Click listener that dismisses its dialog, whichever view was clicked.
 */
package com.calretra.ui.details

import android.app.Dialog
import android.view.View

internal class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
