// Stand-in for ExoPlayer's AudioAttributes: the usage and content type given to the player.
package com.google.android.exoplayer2.audio

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {

    class Builder {
        /**
         * Defaults to 0, unlike ExoPlayer's builder, which starts at USAGE_MEDIA.
         */
        private var usage = 0
        private var contentType = 0

        fun setUsage(usage: Int) = apply { this.usage = usage }

        fun setContentType(contentType: Int) = apply { this.contentType = contentType }

        fun build() = AudioAttributes(usage, contentType)
    }
}
