package com.calretra.ui.details

import android.app.Dialog
import android.view.View

internal class DetailsMovieActivityShowDialogOrderByClosure(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
