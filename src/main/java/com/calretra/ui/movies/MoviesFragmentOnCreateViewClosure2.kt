package com.calretra.ui.movies

import android.view.View

internal object MoviesFragmentOnCreateViewClosure2 : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
