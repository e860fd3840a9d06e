/*
 * Reapplies the fragment's last observed items to the empty-state layout and adapter, paired with
 * a fresh getData snapshot.
 */
package com.calretra.ui.downloads

import android.view.View

internal class RefreshDownloadsRunnable(private val listener: DownloadChangedListener) : Runnable {
    override fun run() {
        val fragment = listener.fragment
        // Throws if no observer emission has populated items yet.
        val downloads = fragment.items!!
        if (downloads.isEmpty()) {
            fragment.linearLayout.visibility = View.VISIBLE
        } else {
            fragment.linearLayout.visibility = View.GONE
        }
        fragment.adapter.setData(downloads, fragment.getData())
    }
}
