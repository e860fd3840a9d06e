// Stand-in for ExoPlayer's MediaCodecRenderer: only its DecoderInitializationException, which the players test for.
package com.google.android.exoplayer2.mediacodec

abstract class MediaCodecRenderer {

    class DecoderInitializationException(
        message: String,
        cause: Throwable?,
        val mimeType: String?,
        val secureDecoderRequired: Boolean
    ) : Exception(message, cause)
}
