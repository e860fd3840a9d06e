/*
 * Declares a click callback receiving the clicked view and its position.
 */
package com.calretra.Interface

import android.view.View

interface IItemClickListener {
    fun onItemClickListener(view: View, position: Int)
}
