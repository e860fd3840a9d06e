// Small working replacement for ExoPlayer's DownloadNotificationHelper: builds the download notifications.
package com.google.android.exoplayer2.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.android.exoplayer2.offline.Download

class DownloadNotificationHelper(private val context: Context, private val channelId: String) {

    /** Progress is the mean percentage of the downloading ones; indeterminate while none is known. */
    fun buildProgressNotification(
        smallIcon: Int,
        contentIntent: PendingIntent?,
        message: String?,
        downloads: List<Download>
    ): Notification {
        val percents = downloads.filter { it.state == Download.STATE_DOWNLOADING }
            .map { it.percentDownloaded }.filter { it >= 0 }
        val progress = if (percents.isEmpty()) 0 else percents.average().toInt()
        return builder(smallIcon, contentIntent, "Downloading", message)
            .setProgress(100, progress, percents.isEmpty())
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }

    fun buildDownloadCompletedNotification(smallIcon: Int, contentIntent: PendingIntent?, message: String?): Notification =
        builder(smallIcon, contentIntent, "Download completed", message).setAutoCancel(true).build()

    fun buildDownloadFailedNotification(smallIcon: Int, contentIntent: PendingIntent?, message: String?): Notification =
        builder(smallIcon, contentIntent, "Download failed", message).setAutoCancel(true).build()

    /**
     * Titles here are fixed English strings, whereas ExoPlayer takes them from its localized
     * string resources.
     */
    private fun builder(smallIcon: Int, contentIntent: PendingIntent?, title: String, message: String?) =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentIntent(contentIntent)
            .setContentTitle(title)
            .setContentText(message)
}
