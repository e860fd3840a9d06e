// Stand-in for ExoPlayer's C: the constants that the app and the other stand-ins use.
package com.google.android.exoplayer2

object C {
    const val USAGE_MEDIA = android.media.AudioAttributes.USAGE_MEDIA
    const val CONTENT_TYPE_MOVIE = android.media.AudioAttributes.CONTENT_TYPE_MOVIE

    /** A length that is not known. */
    const val LENGTH_UNSET = -1L

    /** A percentage that is not known. */
    const val PERCENTAGE_UNSET = -1f
}
