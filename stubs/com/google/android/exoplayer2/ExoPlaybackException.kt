// Stand-in for ExoPlayer's ExoPlaybackException: the error that the player reports to its listeners.
package com.google.android.exoplayer2

import java.io.IOException

/** Its message is the cause's toString(), e.g. "java.io.IOException: Unable to connect to http://…". */
class ExoPlaybackException private constructor(val type: Int, cause: Exception) : Exception(cause) {

    /** The source's error; only for [TYPE_SOURCE]. */
    val sourceException: IOException
        get() {
            check(type == TYPE_SOURCE)
            return cause as IOException
        }

    /** The renderer's error; only for [TYPE_RENDERER] (this stand-in renders nothing, so it never makes one). */
    val rendererException: Exception
        get() {
            check(type == TYPE_RENDERER)
            return cause as Exception
        }

    companion object {
        const val TYPE_SOURCE = 0
        const val TYPE_RENDERER = 1

        @JvmStatic
        fun createForSource(cause: IOException) = ExoPlaybackException(TYPE_SOURCE, cause)
    }
}
