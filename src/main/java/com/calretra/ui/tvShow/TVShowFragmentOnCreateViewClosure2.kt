package com.calretra.ui.tvShow

import android.view.View

object TVShowFragmentOnCreateViewClosure2 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
