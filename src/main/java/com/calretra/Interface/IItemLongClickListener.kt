/*
 * Declares a long-press callback receiving the pressed view and its position.
 */
package com.calretra.Interface

import android.view.View

interface IItemLongClickListener {
    fun onItemLongClickListener(view: View, position: Int)
}
