package com.calretra

import android.content.DialogInterface

object DismissDialogClickListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.dismiss()
    }
}
