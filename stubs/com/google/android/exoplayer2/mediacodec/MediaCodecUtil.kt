// Stand-in for ExoPlayer's MediaCodecUtil: only its DecoderQueryException, which the players test for.
package com.google.android.exoplayer2.mediacodec

object MediaCodecUtil {

    class DecoderQueryException(cause: Throwable) : Exception("Failed to query underlying media codecs", cause)
}
