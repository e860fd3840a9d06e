package com.calretra

import android.content.DialogInterface

object MainActivityOnUpdateCheckListenerAlertDialogClosure4: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.dismiss()
    }
}
