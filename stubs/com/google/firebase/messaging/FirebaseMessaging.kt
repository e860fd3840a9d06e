// Stand-in for Firebase Cloud Messaging: no server sends anything; topics are kept in memory, messages go to onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    private val subscribed = LinkedHashSet<String>()

    /** The topics subscribed to. */
    val topics: Set<String> get() = subscribed.toSet()

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribed += topic
        return Task<Void>().apply { setResult(null) }
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribed -= topic
        return Task<Void>().apply { setResult(null) }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Base of the app's messaging service: a test delivers a message by calling onMessageReceived on the created service. */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

class RemoteMessage(val data: Map<String, String> = emptyMap(), val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
