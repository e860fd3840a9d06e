/*
 * Feeds RemoteMessage objects to MyFirebaseMessagingService.onMessageReceived and checks what
 * Robolectric's NotificationManager records: channel, title and text. Notification messages and
 * data-only messages both give one notification on channel calretra_1, which has high importance.
 * Messages with an image URL go through Picasso, and the notification must appear whether the
 * image is served or its port is closed.
 */
package com.calretra.services

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.calretra.waitFor
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    /**
     * Channel id, title and text, in that order, for comparing with a plain list.
     */
    private fun shown(n: Notification) =
        listOf(n.channelId, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    @Test
    fun messagePostsNotificationOnItsChannel() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("حلقة جديدة", "ون بيس 1000")))
        // single() also checks that exactly one notification was posted.
        assertEquals(listOf("calretra_1", "حلقة جديدة", "ون بيس 1000"), shown(shadowOf(manager).allNotifications.single()))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("calretra_1").importance)
    }

    @Test
    fun dataOnlyMessageTakesTitleAndBodyFromData() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("title" to "فيلم جديد", "body" to "متوفر الآن")))
        assertEquals(listOf("calretra_1", "فيلم جديد", "متوفر الآن"), shown(shadowOf(manager).allNotifications.single()))
    }

    @Test
    fun imageMessagePostsItsNotificationWhetherTheImageLoadsOrNot() {
        // A 4 x 4 PNG encoded in memory, served for every path.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.write(png); it.close() }
            start()
        }
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Image loads go through a Picasso built for this test's application.
        Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build())
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        try {
            // Round 0 uses the serving port and round 1 the closed one; after round i there must
            // be i + 1 notifications, so 2 after the failed load.
            for ((i, port) in listOf(server.address.port, closed).withIndex()) {
                service.onMessageReceived(RemoteMessage(mapOf("title" to "حلقة $i", "body" to "جديدة", "image" to "http://127.0.0.1:$port/i$i.png")))
                waitFor { // the load must outlive a collection; the clock moves on for Picasso's batching delay
                    System.gc()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    shadowOf(manager).allNotifications.size == i + 1
                }
                assertTrue(shadowOf(manager).allNotifications.map(::shown).contains(listOf("calretra_1", "حلقة $i", "جديدة")))
            }
        } finally {
            // Stopped even when an assertion fails, so the port is released.
            server.stop(0)
        }
    }
}
