/*
 * Click listener whose onClick does nothing and accepts a null view.
 */
package com.calretra.ui.movies

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {

    }
}
