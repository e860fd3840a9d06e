/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.calretra.Interface

interface ILoadMore {
    fun onLoadMore()
}
