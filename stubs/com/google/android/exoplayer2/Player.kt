// Stand-in for ExoPlayer's Player interface: its listener and the playback states.
package com.google.android.exoplayer2

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onPlayerError(error: ExoPlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}
