/*
 * Click callback for MaterialDialog buttons that does nothing when invoked.
 */
package com.calretra.ui.fetchUrl

import com.afollestad.materialdialogs.MaterialDialog

internal object NoOpDialogCallback : (MaterialDialog) -> Unit {
    override fun invoke(dialog: MaterialDialog) {}
}
