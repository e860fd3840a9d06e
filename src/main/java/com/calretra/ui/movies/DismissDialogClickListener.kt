/*
 * Closes the dialog passed in whenever the view it is attached to is clicked.
 */
package com.calretra.ui.movies

import android.app.Dialog
import android.view.View

internal class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
