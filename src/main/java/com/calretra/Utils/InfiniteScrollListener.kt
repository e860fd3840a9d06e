/*
 * Asks for the next page once a downward scroll brings the last visible row within
 * VISIBLE_THRESHOLD rows of the end of the list. The `loading` flag then blocks further requests
 * until the owner calls setLoaded() after adding the page, so if setLoaded() is never called, no
 * more pages are ever requested.
 */
package com.calretra.Utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InfiniteScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val listener: OnLoadMoreListener
) : RecyclerView.OnScrollListener() {

    private var loading = false

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0 || loading) return
        val itemCount = layoutManager.itemCount
        // With 20 items, a last visible position of 18 or more triggers the request, since 18 >=
        // 20 - 2. An empty list never triggers it.
        if (itemCount > 0 && layoutManager.findLastVisibleItemPosition() >= itemCount - VISIBLE_THRESHOLD) {
            loading = true
            // posted: the listener changes the adapter, which is not allowed inside a scroll callback
            recyclerView.post { listener.onLoadMore() }
        }
    }

    fun setLoaded() {
        loading = false
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 2
    }
}
