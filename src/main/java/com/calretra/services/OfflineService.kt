/*
 * Runs ExoPlayer's background download service and drives its notifications. The base
 * DownloadService gets its manager from getDownloadManager, which caps it at one parallel
 * download. It asks getForegroundNotification for the ongoing progress notification, whose text
 * shows the first download's sizes, formatted by getSize, and its whole percent. onDownloadChanged
 * posts a separate completed or failed notification under a fresh id from a companion counter.
 * Every tap action opens ActivityFragment with a "fragment" extra of 9.
 */
package com.calretra.services

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import com.calretra.R
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil

/**
 * The constructor arguments are, in order, the foreground notification id, the update interval in
 * milliseconds, the channel id, the channel name string, and a description resource of 0, which
 * means no description.
 */
class OfflineService :
    DownloadService(
        id,
        1000,
        CHANNEL_ID,
        R.string.exo_download_notification_channel_name,
        0
    ) {
    companion object {
        private const val FOREGROUND_NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "download_channel"
        /**
         * Counter for completion and failure notifications, starting just above the foreground id;
         * it lives in the companion, so it keeps counting across service instances within one
         * process.
         */
        private var nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1
        private var nextNotificationIdDownload = FOREGROUND_NOTIFICATION_ID + 1
        /**
         * The current time in milliseconds, truncated, serves as the foreground notification id;
         * toInt keeps only the low 32 bits, so the value can be negative.
         */
        private var id: Int = System.currentTimeMillis().toInt()
    }

    /**
     * Initialized in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var notificationHelper: DownloadNotificationHelper
    override fun onCreate() {
        super.onCreate()
        notificationHelper =
            DownloadNotificationHelper(
                this,
                CHANNEL_ID
            )
    }

    /**
     * A non-null manager is limited to one download at a time; a null one makes the !! throw a
     * NullPointerException.
     */
    override fun getDownloadManager(): DownloadManager {
        val downloadManager = CheckCache.getDownloadManager(this@OfflineService)
        if (downloadManager != null) {
            downloadManager.maxParallelDownloads = 1
        }
        return downloadManager!!
    }

    /**
     * Returning null gives the base service no Scheduler for resuming downloads when requirements
     * are met.
     */
    override fun getScheduler(): Scheduler? {
        return null
    }

    /**
     * Only the first download feeds the text. For example, 1,500,000 of 3,000,000 bytes at 50.0
     * percent gives "1.50 MB / 3.00 MB     50%".
     */
    override fun getForegroundNotification(downloads: MutableList<Download>): Notification {
        var notification: Notification?
        if (downloads.size >= 1)
            try {
                val intent =
                    Intent(
                        this@OfflineService,
                        ActivityFragment::class.java
                    ).apply {
                        putExtra(
                            "fragment",
                            9
                        )
                    }
                // Request code 1 and the same component are also used in onDownloadChanged, so
                // with FLAG_UPDATE_CURRENT both resolve to the same PendingIntent.
                val pendingIntent =
                    PendingIntent.getActivities(
                        this@OfflineService,
                        1,
                        arrayOf(intent),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                val percent = downloads.first().percentDownloaded
                // Keeps the whole part of the float's string form, so 42.57 becomes "42" and an
                // unset percentage of -1 becomes "-1".
                val percentParts = percent.toString().split(".")
                val percentWhole = percentParts[0]
                notification = notificationHelper.buildProgressNotification(
                    android.R.drawable.stat_sys_download,
                    pendingIntent,
                    "${getSize(downloads.first().bytesDownloaded)} / ${getSize(downloads.first().contentLength)}     $percentWhole%",
                    downloads
                )
                notification.color = Color.RED

            } catch (e: Exception) {
                // If building the intent or the notification throws, the same text is built again
                // with no tap action.
                val percent = downloads.first().percentDownloaded
                val percentParts = percent.toString().split(".")
                val percentWhole = percentParts[0]
                notification = notificationHelper.buildProgressNotification(
                    android.R.drawable.stat_sys_download,
                    null,
                    "${getSize(downloads.first().bytesDownloaded)} / ${getSize(downloads.first().contentLength)}     $percentWhole%",
                    downloads
                )
                notification.color = Color.RED

            }
        else {
            // With no downloads, the progress notification carries an empty message.
            notification = notificationHelper.buildProgressNotification(
                android.R.drawable.stat_sys_download,
                null,
                "",
                downloads
            )
            notification.color = Color.RED

        }
        return notification!!
    }

    override fun onDownloadRemoved(download: Download) {
    }

    /**
     * Only completed and failed downloads get a notification built; stopped falls through with
     * none, and every other state returns before anything is posted.
     */
    override fun onDownloadChanged(download: Download) {
        var notification: Notification? = null
        try {
            val intent =
                Intent(
                    this@OfflineService,
                    ActivityFragment::class.java
                ).apply {
                    putExtra(
                        "fragment",
                        9
                    )
                }
            val pendingIntent =
                PendingIntent.getActivities(
                    this@OfflineService,
                    1,
                    arrayOf(intent),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            when (download.state) {
                Download.STATE_COMPLETED -> {
                    notification = notificationHelper.buildDownloadCompletedNotification(
                        android.R.drawable.stat_sys_download_done,
                        pendingIntent,
                        null
                    )
                }
                Download.STATE_FAILED -> {
                    notification = notificationHelper.buildDownloadFailedNotification(
                        android.R.drawable.stat_sys_download_done,
                        pendingIntent,
                        null
                    )
                }
                // A stopped download clears its notification
                Download.STATE_STOPPED -> {
                }
                else -> return
            }
            when (download.state) {
                Download.STATE_COMPLETED -> {
                    notification = notificationHelper.buildDownloadCompletedNotification(
                        android.R.drawable.stat_sys_download_done,
                        pendingIntent,
                        null
                    )
                }
                Download.STATE_FAILED -> {
                    notification = notificationHelper.buildDownloadFailedNotification(
                        android.R.drawable.stat_sys_download_done,
                        pendingIntent,
                        null
                    )
                }
                Download.STATE_STOPPED -> {
                }
                else -> return
            }

        } catch (e: Exception) {

        }
        notification?.color = Color.RED

        // Each post takes a new id, so successive completions stack rather than replace each
        // other. A null notification, from the stopped state or a caught exception, makes
        // setNotification cancel that id instead of posting.
        NotificationUtil.setNotification(this, nextNotificationId++, notification)
    }


    /**
     * Uses decimal units (1000, not 1024) with two decimals, so 1,500,000 gives "1.50 MB".
     * String.format follows the default locale, so the decimal separator may be a comma. Negative
     * sizes take the first branch, so -1 gives "-1 Bytes".
     */
    fun getSize(size: Long): String {

        var s = ""

        val kb = size.toDouble() / 1000

        val mb = kb / 1000

        val gb = mb / 1000

        val tb = gb / 1000

        if (size < 1000) {
            s = "$size Bytes"
        } else if (size >= 1000 && size < 1000000) {
            s = String.format("%.2f", kb) + " KB"
        } else if (size >= 1000000 && size < 1000000000) {
            s = String.format("%.2f", mb) + " MB"
        } else if (size >= 1000000000 && size < 1000000000000L) {
            s = String.format("%.2f", gb) + " GB"
        } else if (size >= 1000000000000L) {
            s = String.format("%.2f", tb) + " TB"
        }
        return s
    }

}
