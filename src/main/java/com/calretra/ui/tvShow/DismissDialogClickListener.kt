/*
 * Dismisses the dialog passed in at construction whenever the attached view is clicked.
 */
package com.calretra.ui.tvShow

import android.app.Dialog
import android.view.View

class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
