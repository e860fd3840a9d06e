/*
 * Click listener that ignores every click; as an object, one instance is shared.
 */
package com.calretra.ui.tvShow

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
