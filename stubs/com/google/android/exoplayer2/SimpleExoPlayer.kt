// Stand-in for ExoPlayer's SimpleExoPlayer (a renderer: plain stand-in): opens the source and reports ready or error; plays nothing.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * prepare() reports STATE_BUFFERING, then opens the source's URI on a background thread and reports
 * STATE_READY, or onPlayerError (TYPE_SOURCE) and STATE_IDLE when it can't be opened. Reports are posted
 * to the main looper; those of a run that stop(), release() or a new prepare() ended are dropped.
 * Nothing is played, so the position stays where seekTo() put it.
 */
class SimpleExoPlayer private constructor() : Player {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = SimpleExoPlayer()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()
    private var run = 0

    var playWhenReady = false
    var currentWindowIndex = 0
        private set
    var currentPosition = 0L
        private set

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    fun seekTo(windowIndex: Int, positionMs: Long) {
        currentWindowIndex = windowIndex
        currentPosition = positionMs
    }

    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, @Suppress("UNUSED_PARAMETER") resetState: Boolean) {
        if (resetPosition) seekTo(0, 0)
        val source = mediaSource as ProgressiveMediaSource
        val thisRun = ++run
        report(thisRun) { it.onPlayerStateChanged(playWhenReady, Player.STATE_BUFFERING) }
        thread(isDaemon = true, name = "SimpleExoPlayer") {
            val dataSource = source.dataSourceFactory.createDataSource()
            val error = try {
                dataSource.open(source.uri)
                null
            } catch (e: IOException) {
                e
            }
            runCatching { dataSource.close() }
            if (error == null) {
                report(thisRun) { it.onPlayerStateChanged(playWhenReady, Player.STATE_READY) }
            } else {
                val exception = ExoPlaybackException.createForSource(error)
                report(thisRun) { it.onPlayerError(exception) }
                report(thisRun) { it.onPlayerStateChanged(playWhenReady, Player.STATE_IDLE) }
            }
        }
    }

    /** Nothing is played here, so there is no audio to route. */
    @Suppress("UNUSED_PARAMETER")
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {}

    fun stop() {
        run++
    }

    fun release() {
        run++
        listeners.clear()
    }

    private fun report(thisRun: Int, call: (Player.EventListener) -> Unit) {
        mainHandler.post { if (thisRun == run) listeners.forEach(call) }
    }
}
