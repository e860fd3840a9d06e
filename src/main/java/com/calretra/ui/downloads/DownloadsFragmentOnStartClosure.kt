package com.calretra.ui.downloads

import android.os.Handler
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager

class DownloadsFragmentOnStartClosure internal constructor(internal val fragment: DownloadsFragment) :
    DownloadManager.Listener {

    override fun onDownloadChanged(downloadManager : DownloadManager, download: Download) {
        //refresh only once items is not null
        if (fragment.items != null) {
            Handler().postDelayed(DownloadsFragmentOnStartOnDownloadChangedClosure1x1(this), 1000)
        }
    }

}
