/*
 * Dialog button handler that dismisses the dialog for any button.
 */
package com.calretra.ui.fetchUrl

import android.content.DialogInterface

internal object DismissDialogButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
