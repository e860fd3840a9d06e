// Small working replacement for ExoPlayer's DownloadService: a Service that hands requests to its DownloadManager and reports changes.
package com.google.android.exoplayer2.offline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import com.google.android.exoplayer2.scheduler.Scheduler

/**
 * The static calls build an Intent. While a service of the class is created, its manager is kept in a companion
 * map per class and the Intent is handled on that manager at once; otherwise the Intent starts the service
 * (context.startService) and onStartCommand hands it to getDownloadManager(). So with
 * Robolectric.buildService(OfflineService::class.java).create() the static calls reach the manager directly.
 * The foreground notification is shown (getForegroundNotification, every foregroundNotificationUpdateInterval ms)
 * while downloads are queued or running. No scheduler is used; the `foreground` arguments are not used (the app
 * passes false).
 */
abstract class DownloadService(
    private val foregroundNotificationId: Int,
    private val foregroundNotificationUpdateInterval: Long,
    private val channelId: String?,
    private val channelNameResourceId: Int,
    private val channelDescriptionResourceId: Int
) : Service() {

    protected abstract fun getDownloadManager(): DownloadManager

    protected abstract fun getScheduler(): Scheduler?

    protected abstract fun getForegroundNotification(downloads: MutableList<Download>): Notification

    protected open fun onDownloadChanged(download: Download) {}

    protected open fun onDownloadRemoved(download: Download) {}

    private lateinit var downloadManager: DownloadManager
    private val handler = Handler(Looper.getMainLooper())
    private val foregroundUpdater = Runnable { updateForeground() }

    private val listener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download) {
            this@DownloadService.onDownloadChanged(download)
            updateForeground()
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            this@DownloadService.onDownloadRemoved(download)
            updateForeground()
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (channelId != null && Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(channelId, getString(channelNameResourceId), NotificationManager.IMPORTANCE_LOW)
            if (channelDescriptionResourceId != 0) channel.description = getString(channelDescriptionResourceId)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        downloadManager = getDownloadManager()
        downloadManager.addListener(listener)
        managers[javaClass] = downloadManager
        handler.post(foregroundUpdater)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) handle(downloadManager, intent)
        return START_STICKY
    }

    /**
     * Binding gives null here, whereas ExoPlayer's DownloadService throws
     * UnsupportedOperationException because it is not meant to be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(foregroundUpdater)
        downloadManager.removeListener(listener)
        managers.remove(javaClass)
        super.onDestroy()
    }

    private fun updateForeground() {
        handler.removeCallbacks(foregroundUpdater)
        val downloads = downloadManager.currentDownloads
        if (downloads.isEmpty() || foregroundNotificationId == 0) {
            // With nothing queued or running, only the notification is removed and this service
            // keeps running, whereas ExoPlayer's DownloadService stops itself once its manager is
            // idle.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            return
        }
        startForeground(foregroundNotificationId, getForegroundNotification(downloads.toMutableList()))
        handler.postDelayed(foregroundUpdater, foregroundNotificationUpdateInterval)
    }

    companion object {
        private const val ACTION_INIT = "com.google.android.exoplayer.downloadService.action.INIT"
        private const val ACTION_ADD_DOWNLOAD = "com.google.android.exoplayer.downloadService.action.ADD_DOWNLOAD"
        private const val ACTION_REMOVE_DOWNLOAD = "com.google.android.exoplayer.downloadService.action.REMOVE_DOWNLOAD"
        private const val ACTION_REMOVE_ALL_DOWNLOADS =
            "com.google.android.exoplayer.downloadService.action.REMOVE_ALL_DOWNLOADS"
        private const val KEY_CONTENT_ID = "content_id"
        private const val KEY_TYPE = "type"
        private const val KEY_URI = "uri"

        /** The manager of each service class that is created now. Used on the main thread only. */
        private val managers = HashMap<Class<out DownloadService>, DownloadManager>()

        @JvmStatic
        fun start(context: Context, clazz: Class<out DownloadService>) {
            send(context, clazz, Intent(context, clazz).setAction(ACTION_INIT))
        }

        @JvmStatic
        fun sendAddDownload(
            context: Context,
            clazz: Class<out DownloadService>,
            downloadRequest: DownloadRequest,
            @Suppress("UNUSED_PARAMETER") foreground: Boolean
        ) {
            // Only the id, type and URI travel in the Intent, so stream keys, the custom cache key
            // and data are dropped; ExoPlayer's service puts the whole DownloadRequest into the
            // Intent as a Parcelable extra.
            send(
                context, clazz, Intent(context, clazz).setAction(ACTION_ADD_DOWNLOAD)
                    .putExtra(KEY_CONTENT_ID, downloadRequest.id)
                    .putExtra(KEY_TYPE, downloadRequest.type)
                    .putExtra(KEY_URI, downloadRequest.uri.toString())
            )
        }

        @JvmStatic
        fun sendRemoveDownload(
            context: Context,
            clazz: Class<out DownloadService>,
            id: String,
            @Suppress("UNUSED_PARAMETER") foreground: Boolean
        ) {
            send(context, clazz, Intent(context, clazz).setAction(ACTION_REMOVE_DOWNLOAD).putExtra(KEY_CONTENT_ID, id))
        }

        @JvmStatic
        fun sendRemoveAllDownloads(
            context: Context,
            clazz: Class<out DownloadService>,
            @Suppress("UNUSED_PARAMETER") foreground: Boolean
        ) {
            send(context, clazz, Intent(context, clazz).setAction(ACTION_REMOVE_ALL_DOWNLOADS))
        }

        private fun send(context: Context, clazz: Class<out DownloadService>, intent: Intent) {
            val manager = managers[clazz]
            if (manager != null) handle(manager, intent) else context.startService(intent)
        }

        private fun handle(manager: DownloadManager, intent: Intent) {
            when (intent.action) {
                ACTION_ADD_DOWNLOAD -> manager.addDownload(
                    DownloadRequest(
                        intent.getStringExtra(KEY_CONTENT_ID)!!,
                        intent.getStringExtra(KEY_TYPE)!!,
                        Uri.parse(intent.getStringExtra(KEY_URI)),
                        emptyList(),
                        null,
                        null
                    )
                )
                ACTION_REMOVE_DOWNLOAD -> manager.removeDownload(intent.getStringExtra(KEY_CONTENT_ID)!!)
                ACTION_REMOVE_ALL_DOWNLOADS -> manager.removeAllDownloads()
            }
        }
    }
}
