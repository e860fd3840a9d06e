/*
 * Keeps a notification switch in step with a Firebase Cloud Messaging topic subscription. A click
 * first checks for internet access, then disables the switch. Depending on its checked state, it
 * subscribes to or unsubscribes from the "lastAnime" topic. The nested completion listeners run
 * when the task finishes: on success they store the new state under "switchNotificationLastAnime"
 * in the fragment's sharedPreferences and set the switch to match. Each path re-enables the switch
 * at the end, including when an exception is thrown, so only one request is pending per click.
 */
package com.calretra.ui.settings

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.calretra.R
import com.calretra.Utils.Common
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class LastAnimeNotificationClickListener(private val fragment: SettingsFragment, private val switchNotificationLastAnime: SwitchCompat):View.OnClickListener {
    /**
     * Runs when the subscribe task completes and decides the switch's final state.
     */
    class SubscribeListener(
        private val listener: LastAnimeNotificationClickListener
    ) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            try {
                listener.fragment.apply {
                    // Starts as the success text and is replaced only when the task failed.
                    var msg = getString(R.string.msg_subscribed)
                    if(task.isSuccessful) {
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        // This key holds the saved switch state that the preference write records.
                        editor.putBoolean("switchNotificationLastAnime", true).apply()
                        editor.apply()
                        listener.switchNotificationLastAnime.isChecked = true
                    }else{
                        msg = getString(R.string.msg_subscribe_failed)
                        // A failed subscribe turns the switch back off, undoing the toggle the
                        // user's click made.
                        listener.switchNotificationLastAnime.isChecked = false
                    }
                    Log.d("settingsFragment", msg)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    listener.switchNotificationLastAnime.isEnabled = true
                }
            }catch (e: Exception){
                listener.switchNotificationLastAnime.isEnabled = true
            }
        }
    }

    /**
     * Runs when the unsubscribe task completes.
     */
    class UnsubscribeListener(private val listener: LastAnimeNotificationClickListener): OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            try {
                listener.fragment.run {
                    var msg = getString(R.string.msg_unsubscribe)
                    if (task.isSuccessful) {
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        editor.putBoolean("switchNotificationLastAnime", false).apply()
                        editor.apply()
                        listener.switchNotificationLastAnime.isChecked = false
                    } else {
                        // On failure the switch stays unchecked as the click left it, even though
                        // the topic subscription was not removed.
                        msg = getString(R.string.msg_unsubscribe_failed)

                    }
                    Log.d("settingsFragment",msg)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    listener.switchNotificationLastAnime.isEnabled = true

                }
            }catch (e: Exception) {
                listener.switchNotificationLastAnime.isEnabled = true

            }
        }

    }

    override fun onClick(v: View?) {
        // The `!!` throws if the fragment currently has no activity.
        if(!Common.isInternetAvailable(fragment.activity!!)){
            Toast.makeText(fragment.activity,"لا يتوفر اتصال بالإنترنت لـ تفعيل - تعطيل الإشعارات",Toast.LENGTH_LONG).show()
            return
        }
        // Stays disabled until a completion listener re-enables it, blocking a second request
        // while one is pending.
        switchNotificationLastAnime.isEnabled = false
        // A CompoundButton toggles before its click listener runs, so isChecked here is already
        // the state the user asked for.
        if (switchNotificationLastAnime.isChecked) {
            Log.d("settingsFragment", "isChecked")
            FirebaseMessaging.getInstance().subscribeToTopic("lastAnime")
                .addOnCompleteListener(
                    SubscribeListener(this)
                )
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("lastAnime")
                .addOnCompleteListener(
                    UnsubscribeListener(this)
                )

        }
    }

}
