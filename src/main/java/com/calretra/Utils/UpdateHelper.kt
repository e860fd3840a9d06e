/*
 * Reads update and notice settings from Firebase Remote Config and passes them all to a listener
 * in a single callback. The callback fires only when updates are switched on and the configured
 * version string differs from the installed versionName. A caller gets an instance through
 * Builder, which needs onUpdateCheck before build or check, or through the secondary constructor.
 * check reads values synchronously and does no fetch, so it sees whatever Remote Config currently
 * holds.
 */
package com.calretra.Utils

import android.content.Context
import android.text.TextUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class UpdateHelper() {
    /**
     * Set only by the secondary constructor; calling check on an instance made with the no-arg
     * constructor, without assigning this, throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var onUpdateCheckListener: OnUpdateCheckListener? = null

    constructor(context: Context, onUpdateCheckListener: OnUpdateCheckListener) : this() {
        this.context = context
        this.onUpdateCheckListener = onUpdateCheckListener
    }

    interface OnUpdateCheckListener {
        fun onUpdateCheckListener(
            urlApp: String,
            message: String,
            webSite: String,
            urlShareApp: String,
            alertNote: String,
            isEnableAlertNote: Boolean,
            alertNoteTitle: String,
            updateGooglePlay: Boolean
        )
    }

    class Builder(var context: Context) {
        private var onUpdateCheckListener: OnUpdateCheckListener? = null
        fun onUpdateCheck(onUpdateCheckListener: OnUpdateCheckListener): Builder {
            this.onUpdateCheckListener = onUpdateCheckListener
            return this
        }

        fun build(): UpdateHelper {
            // Throws NullPointerException if onUpdateCheck was not called first.
            return UpdateHelper(context, onUpdateCheckListener!!)
        }

        fun check(): UpdateHelper {
            val updateHelper = build()
            updateHelper.check()
            return updateHelper
        }

    }

    /**
     * An instance method, so it needs an existing UpdateHelper; the returned Builder is
     * independent of that instance.
     */
    fun with(context: Context): Builder {
        return Builder(context)
    }

    fun check() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Either flag enables the check; update_google_play is read again below and passed on as
        // its own argument.
        if (remoteConfig.getBoolean(KEY_UPDATE_ENABLE) || remoteConfig.getBoolean(KEY_UPDATE_GOOGLE_PLAY)) {
            val currentVersion = remoteConfig.getString(KEY_UPDATE_VERSION)
            val appVersion = getAppVersion(context)
            val updateUrl = remoteConfig.getString(KEY_UPDATE_URL)
            val updateMessage = remoteConfig.getString(KEY_UPDATE_MESSAGE)
            val webSite = remoteConfig.getString(KEY_WEB_SITE)
            val urlShareApp = remoteConfig.getString(KEY_URL_SHARE_APP)
            val isEnableAlertNote = remoteConfig.getBoolean(KEY_ALERT_NOTE_ENABLE)
            val alertNote = remoteConfig.getString(KEY_ALERT_NOTE)
            val alertNoteTitle = remoteConfig.getString(KEY_ALERT_NOTE_TITLE)
            val updateGooglePlay = remoteConfig.getBoolean(KEY_UPDATE_GOOGLE_PLAY)
            // Plain string inequality, not a version ordering: remote "2.0" against installed
            // "2.1" also fires, while equal strings or a null listener do nothing.
            if (!TextUtils.equals(currentVersion, appVersion)) {
                onUpdateCheckListener?.let {
                    it.onUpdateCheckListener(
                        updateUrl,
                        updateMessage,
                        webSite,
                        urlShareApp,
                        alertNote,
                        isEnableAlertNote,
                        alertNoteTitle,
                        updateGooglePlay
                    )
                }
            }
        }
    }

    /**
     * Returns the installed versionName with every letter-plus-hyphen pair removed, e.g. "r-3.2"
     * becomes "3.2"; if the package lookup throws, it returns "" and check fires for any non-empty
     * remote version.
     */
    private fun getAppVersion(context: Context): String {
        var versionName = ""
        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            versionName = versionName.replace(Regex("[a-zA-Z]-"), "")
        } catch (ignored: Exception) {
        }
        return versionName
    }

    /**
     * Remote Config parameter keys; each must match the configured parameter name exactly, or
     * getString and getBoolean return the default value instead.
     */
    companion object {
        val KEY_UPDATE_ENABLE = "is_update"
        val KEY_UPDATE_VERSION = "version"
        val KEY_UPDATE_URL = "update_url"
        val KEY_UPDATE_MESSAGE = "update_message"
        val KEY_WEB_SITE = "web_site"
        val KEY_URL_SHARE_APP = "url_share_pp"
        val KEY_ALERT_NOTE = "alert_note"
        val KEY_ALERT_NOTE_TITLE = "alert_note_title"
        val KEY_ALERT_NOTE_ENABLE = "is_enable_alert_note"
        val KEY_UPDATE_GOOGLE_PLAY = "update_google_play"
    }
}
