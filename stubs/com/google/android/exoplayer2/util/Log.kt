// Stand-in for ExoPlayer's util.Log: writes to android.util.Log.
package com.google.android.exoplayer2.util

object Log {
    @JvmStatic
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}
