// Stand-in for ExoPlayer's NotificationUtil: posts or cancels a notification.
package com.google.android.exoplayer2.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

object NotificationUtil {
    /** Posts [notification] under [id], or cancels [id] when it is null. */
    @JvmStatic
    fun setNotification(context: Context, id: Int, notification: Notification?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notification != null) manager.notify(id, notification) else manager.cancel(id)
    }
}
