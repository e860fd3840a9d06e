/*
 * A Robolectric test that toggles the two notification switches on the settings screen and, after
 * each tap, checks the set of Firebase Messaging topics and the booleans saved in the "save"
 * preferences. switchNotification owns the lastEP topic and switchNotificationLastAnime owns
 * lastAnime. Turning one off while the other stays on shows that each switch affects only its own
 * topic.
 */
package com.calretra.ui.settings

import android.content.Context
import android.content.Intent
import androidx.appcompat.widget.SwitchCompat
import com.calretra.R
import com.calretra.idle
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsNotificationSwitchesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationSwitchesSubscribeAndUnsubscribeTopics() {
        // Settings as the More screen opens it
        val a = Robolectric.buildActivity(ActivityFragment::class.java,
            Intent(app, ActivityFragment::class.java).putExtra("fragment", 4)).setup().get()
        idle()
        val episodes = a.findViewById<SwitchCompat>(R.id.switchNotification)
        val anime = a.findViewById<SwitchCompat>(R.id.switchNotificationLastAnime)
        val topics = FirebaseMessaging.getInstance()
        val prefs = app.getSharedPreferences("save", Context.MODE_PRIVATE)
        // Each click is followed by idle() so that the topic change is in place before the next
        // assertion reads it.
        fun tap(s: SwitchCompat) { s.performClick(); idle() }

        tap(episodes)
        assertEquals(setOf("lastEP"), topics.topics)
        tap(anime)
        assertEquals(setOf("lastEP", "lastAnime"), topics.topics)
        // The defaults of false make this pass only if true was actually stored.
        assertEquals(true to true, prefs.getBoolean("switchNotification", false) to prefs.getBoolean("switchNotificationLastAnime", false))
        tap(episodes)
        assertEquals(setOf("lastAnime"), topics.topics)
        tap(anime)
        assertEquals(emptySet<String>(), topics.topics)
        // The defaults are now true, so this confirms that false was written for both keys.
        assertEquals(false to false, prefs.getBoolean("switchNotification", true) to prefs.getBoolean("switchNotificationLastAnime", true))
        // Both switches are still enabled after the full on and off round trip.
        assertEquals(true to true, episodes.isEnabled to anime.isEnabled)
    }
}
