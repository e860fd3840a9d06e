// Stand-in for Firebase Remote Config: nothing is fetched; it answers the values put in with setDefaultsAsync, else "" and false.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

class FirebaseRemoteConfig private constructor() {
    private var values: Map<String, Any> = emptyMap()

    /** Replaces the values, as the SDK's defaults. */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        values = defaults.toMap()
        return Task<Void>().apply { setResult(null) }
    }

    fun getString(key: String): String = values[key]?.toString() ?: ""

    fun getBoolean(key: String): Boolean = values[key]?.toString().toBoolean()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
