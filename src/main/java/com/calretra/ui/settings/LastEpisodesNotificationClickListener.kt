/*
 * Ties a notification switch to the "lastEP" Firebase Cloud Messaging topic. After an internet
 * check, a click disables the switch and starts a subscribe or unsubscribe request, chosen by
 * whether the switch is now checked. The nested SubscribeListener and UnsubscribeListener take the
 * task result. On success they save the state under "switchNotification" in the fragment's
 * sharedPreferences and set the switch. Each ends by enabling the switch again, whether the block
 * finishes or throws.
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

class LastEpisodesNotificationClickListener(private val fragment: SettingsFragment, private val switchNotification: SwitchCompat) : View.OnClickListener {
    /**
     * Completion callback for the subscribe request started in onClick.
     */
    class SubscribeListener(
        private val listener: LastEpisodesNotificationClickListener
    ) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            try {
                listener.fragment.apply {
                    var msg = getString(R.string.msg_subscribed)
                    // Only a successful task writes true to preferences; on failure the stored
                    // value is left as it was.
                    if(task.isSuccessful) {
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        editor.putBoolean("switchNotification", true).apply()
                        editor.apply()
                        listener.switchNotification.isChecked = true
                    }else{
                        msg = getString(R.string.msg_subscribe_failed)
                        // Reverts the switch the user just turned on, because the subscription did
                        // not take effect.
                        listener.switchNotification.isChecked = false
                    }
                    Log.d("settingsFragment", msg)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    listener.switchNotification.isEnabled = true
                }
            }catch (e: Exception){
                listener.switchNotification.isEnabled = true
            }
        }
    }

    /**
     * Completion callback for the unsubscribe request.
     */
    class UnsubscribeListener(private val listener: LastEpisodesNotificationClickListener): OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
                try {
                    listener.fragment.run {
                        var msg = getString(R.string.msg_unsubscribe)
                        if (task.isSuccessful) {
                            val editor: SharedPreferences.Editor = sharedPreferences.edit()
                            editor.putBoolean("switchNotification", false).apply()
                            editor.apply()
                            // Confirms the off state that the click already set and that is now
                            // saved.
                            listener.switchNotification.isChecked = false
                        } else {
                            // Unlike the subscribe failure path, the switch is not turned back on
                            // here.
                            msg = getString(R.string.msg_unsubscribe_failed)

                        }
                        Log.d("settingsFragment",msg)
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        listener.switchNotification.isEnabled = true

                    }
                }catch (e: Exception) {
                    listener.switchNotification.isEnabled = true
                }

            }

    }

    override fun onClick(v: View?) {
        // With no connection the switch keeps the state the click gave it, and no request or
        // preference write happens.
        if(!Common.isInternetAvailable(fragment.activity!!)){
            Toast.makeText(fragment.activity,"لا يتوفر اتصال بالإنترنت لـ تفعيل - تعطيل الإشعارات",Toast.LENGTH_LONG).show()
            return
        }
        // Keeps the switch from starting another request before this one completes.
        switchNotification.isEnabled = false
        // Checked means the user just turned it on, so subscribe; unchecked means unsubscribe.
        if (switchNotification.isChecked) {
            Log.d("settingsFragment", "isChecked")
            FirebaseMessaging.getInstance().subscribeToTopic("lastEP")
                .addOnCompleteListener(
                    SubscribeListener(this)
                )
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("lastEP")
                .addOnCompleteListener(
                    UnsubscribeListener(this)
                )

        }
    }

}
