/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into a system
 * notification. The title and body come from the message's notification payload when it has one.
 * Otherwise they come from the data map's "title" and "body" keys. In both cases an optional
 * "image" data entry names a picture. With an image, Picasso fetches it on the main thread and the
 * notification is posted from the load or failure callback, while the shared targets set keeps the
 * pending Target reachable; without one, showNotification runs at once and builds, channels and
 * posts the notification under a random id.
 */
package com.calretra.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.calretra.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.random.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when the messaging token is issued or rotated; the token is only written to the debug
     * log under the "token_msg" tag, and this code neither stores it nor sends it anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("token_msg", token)

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A message carrying a notification payload takes its text from there; data-only messages
        // fall to the else branch and read the same fields from the data map.
        if (remoteMessage.notification != null) {


            val title = remoteMessage.notification!!.title

            val body = remoteMessage.notification!!.body

            // Null when the data map has no "image" key; TextUtils.isEmpty below treats null and
            // "" alike, so both lead to a text-only notification.
            val imageUrl = if (remoteMessage.data != null) {
                remoteMessage.data?.get("image")
            } else {
                ""
            }

            if (!TextUtils.isEmpty(imageUrl)) {


                // onMessageReceived does not run on the main thread, and Picasso requires
                // into(Target) to be called from it, so the load is posted to the main looper.
                Handler(Looper.getMainLooper()).post {

                    // The Target is added to targets by the also call while the argument is
                    // evaluated, before into() runs, so it is already held even if Picasso calls
                    // back synchronously from a memory-cache hit.
                    Picasso.get().load(imageUrl)
                            .placeholder(R.mipmap.ic_launcher_round)
                            .into(object : Target {
                                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                    // Drops the strong reference first so the target can be
                                    // collected after this callback; the remove also works on
                                    // failure, because onBitmapFailed calls back with the same
                                    // object.
                                    targets.remove(this)
                                    this@MyFirebaseMessagingService.showNotification(
                                            context = this@MyFirebaseMessagingService,
                                            title = title,
                                            body = body,
                                            bitmap = bitmap
                                    )
                                }

                                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                    // A failed image still yields a notification: routing through
                                    // onBitmapLoaded with a null bitmap removes the target and
                                    // posts the text-only version.
                                    onBitmapLoaded(null, null)
                                }

                                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                                }

                            }.also { targets.add(it) })

                }
            } else {

                showNotification(
                        context = this,
                        title = title,
                        body = body,
                        bitmap = null
                )


            }
        } else {
            // Data-only path: any of these keys may be missing, which gives a null title or body,
            // and the builder accepts null text.
            val title = remoteMessage.data["title"]
            val body = remoteMessage.data["body"]

            val imageUrl = remoteMessage.data["image"]

            if (!TextUtils.isEmpty(imageUrl)) {


                // Same main-thread load and Target handling as in the notification-payload branch
                // above.
                Handler(Looper.getMainLooper()).post {

                    Picasso.get().load(imageUrl)
                            .placeholder(R.mipmap.ic_launcher_round)
                            .into(object : Target {
                                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                    targets.remove(this)
                                    this@MyFirebaseMessagingService.showNotification(
                                            context = this@MyFirebaseMessagingService,
                                            title = title,
                                            body = body,
                                            bitmap = bitmap
                                    )
                                }

                                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                                    onBitmapLoaded(null, null)
                                }

                                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                                }

                            }.also { targets.add(it) })

                }
            } else {

                showNotification(
                        context = this,
                        title = title,
                        body = body,
                        bitmap = null
                )


            }

        }
    }

    /**
     * Builds and posts one notification; intent, when given, becomes the tap action through a
     * TaskStackBuilder, and bitmap, when given, becomes the large icon.
     */
    fun showNotification(
        context: Context,
        title: String?,
        body: String?,
        intent: Intent? = null,
        bitmap: Bitmap? = null
    ) {
        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A random id makes each call post a separate notification instead of replacing an earlier
        // one; two calls that draw the same id overwrite each other.
        val notificationId = Random.nextInt()
        val channelId = "calretra_1"

        // Channels exist only from API 26; creating the channel again on every call is allowed,
        // and an existing channel keeps the importance it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    channelId,
                    "Calretra Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            )

            notificationManager.createNotificationChannel(channel)
        }


        // The four branches differ only in whether the large icon is set and which getColor
        // overload is used: the theme-taking form from API 23 and the single-argument form before
        // it. The color is read from the service's own resources, not from context.
        val builder = if (bitmap != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(resources.getColor(R.color.red, null))
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(body)
            } else {
                NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(resources.getColor(R.color.red))
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(body)
            }


        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(resources.getColor(R.color.red, null))
                        .setContentTitle(title)
                        .setContentText(body)
            } else {
                NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(resources.getColor(R.color.red))
                        .setContentTitle(title)
                        .setContentText(body)
            }
        }


        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent
            // replaces the extras of a still-pending earlier one.
            val stackBuilder = TaskStackBuilder.create(context)

            stackBuilder.addNextIntent(intent)

            val pendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

            builder.setContentIntent(pendingIntent)
        }

        val notification = builder.build()

        // Posted through the manager obtained from context, under the random id chosen above.
        notificationManager.notify(notificationId, notification)
    }

    companion object {
        /** Picasso holds a target only weakly, so each one is kept here until its image loads or fails. */
        private val targets = HashSet<Target>()
    }

}
