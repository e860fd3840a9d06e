/*
 * Hands the update download at the given URL to the system DownloadManager, which saves it as
 * AnimeFire.apk in the public Downloads folder and keeps a notification up while it runs and after
 * it completes. A short toast tells the user that the download has started.
 */
package com.calretra.Utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

class DownloadController(private val context: Context, private val url: String) {

    companion object {
        private const val FILE_NAME = "AnimeFire.apk"
        private const val MIME_TYPE = "application/vnd.android.package-archive"
    }

    fun enqueueDownload() {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(FILE_NAME)
            .setMimeType(MIME_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FILE_NAME)

        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
        Toast.makeText(context, "جاري تحميل التحديث...", Toast.LENGTH_SHORT).show()
    }
}
