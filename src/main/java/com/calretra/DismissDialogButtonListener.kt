/*
 * Dialog button click listener that dismisses the dialog the click came from.
 */
package com.calretra

import android.content.DialogInterface

object DismissDialogButtonListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di!!.dismiss()
    }
}
