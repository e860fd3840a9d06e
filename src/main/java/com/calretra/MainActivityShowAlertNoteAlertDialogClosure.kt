package com.calretra

import android.content.DialogInterface

object MainActivityShowAlertNoteAlertDialogClosure: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
            di!!.dismiss()
    }
}
