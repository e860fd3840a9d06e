package com.calretra.ui.fetchUrl

import com.afollestad.materialdialogs.MaterialDialog

internal object FetchUrlDoneClosure : (MaterialDialog) -> Unit {
    override fun invoke(it: MaterialDialog) {}
}
