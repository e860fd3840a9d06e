/*
 * Whenever a download changes after the fragment's items have loaded, schedules a downloads
 * refresh one second later.
 */
package com.calretra.ui.downloads

import android.os.Handler
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager

class DownloadChangedListener internal constructor(internal val fragment: DownloadsFragment) :
    DownloadManager.Listener {

    override fun onDownloadChanged(downloadManager : DownloadManager, download: Download) {
        //refresh only once items is not null
        if (fragment.items != null) {
            // Handler() binds to the calling thread's looper, so the refresh runs there after 1000
            // ms.
            Handler().postDelayed(RefreshDownloadsRunnable(this), 1000)
        }
    }

}
