package com.calretra.ui.downloads

import android.view.View

internal class DownloadsFragmentOnStartOnDownloadChangedClosure1x1(private val closure: DownloadsFragmentOnStartClosure) : Runnable {
    override fun run() {
        val fragment = closure.fragment
        val t = fragment.items!!
        if (t.isEmpty()) {
            fragment.linearLayout.visibility = View.VISIBLE
        } else {
            fragment.linearLayout.visibility = View.GONE
        }
        fragment.adapter.setData(t, fragment.getData())
    }
}
