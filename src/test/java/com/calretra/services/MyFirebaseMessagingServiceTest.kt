package com.calretra.services

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)

    private fun shown(n: Notification) =
        listOf(n.channelId, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    @Test
    fun messagePostsNotificationOnItsChannel() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("حلقة جديدة", "ون بيس 1000")))
        assertEquals(listOf("calretra_1", "حلقة جديدة", "ون بيس 1000"), shown(shadowOf(manager).allNotifications.single()))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("calretra_1").importance)
    }

    @Test
    fun dataOnlyMessageTakesTitleAndBodyFromData() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("title" to "فيلم جديد", "body" to "متوفر الآن")))
        assertEquals(listOf("calretra_1", "فيلم جديد", "متوفر الآن"), shown(shadowOf(manager).allNotifications.single()))
    }
}
