/*
 * Plays one video from a URL full screen, reading its data through a cache, and titles the screen
 * from the launching intent's extras. onCreate reads the extras and wires the back and screen-lock
 * buttons. The player is built in initializePlayer and torn down in releasePlayer, with the
 * lifecycle callbacks choosing the pairing: onStart and onStop on API 24 and up, onResume and
 * onPause below it. releasePlayer saves the play flag, window index and position in fields, and
 * the next initializePlayer restores them. As the player's listener, the activity toggles a
 * buffering spinner and turns playback errors into a dialog that closes the screen.
 */
package com.calretra

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.calretra.services.CheckCache
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class PlayerOffline : AppCompatActivity(), Player.EventListener {
    /**
     * Saved playback state, written by releasePlayer and read back by initializePlayer; the
     * defaults start at window 0, position 0 and play at once.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var player: SimpleExoPlayer? = null
    /**
     * Chooses which error dialog onPlayerError shows, and is reset at the start of each error.
     */
    private var isErrorCodec = false
    private val TAQ = "exoPlayer"
    lateinit var url: String
    private var type: Int = 0
    private lateinit var name: String
    /**
     * Created on first use, when initializePlayer builds the data source factory.
     */
    private val cache : Cache by lazy { CheckCache.getCache(this) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_offline)

        if (intent.extras != null) {
            try {
                // getStringExtra returns a nullable String, and toString turns it into a non-null
                // value so it fits the non-null fields.
                url = intent.getStringExtra("url").toString()
                name = intent.getStringExtra("name").toString()
                type = intent.getIntExtra("type", 0)
                val _text_name_series = findViewById<TextView>(R.id._text_name_series)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // para mantener la pantalla activa

                // For type 0 the name holds two parts joined by "+", shown on two lines; for
                // example "S1+E3" shows "S1" above "E3". A name without "+" makes nameEp[1] throw,
                // and the catch below logs it, leaving the title text unchanged.
                if (type == 0) {
                    val nameEp = name.split("+")
                    val partsSeason = nameEp[0]
                    val partsEpisode = nameEp[1]
                    _text_name_series.text =
                        "${partsSeason}\n${partsEpisode}"  // hacer split
                } else {
                    _text_name_series.text = name
                }

            } catch (e: Exception) {
                Log.d("PlayerOffline","error: ${e.message}")
            }
        }

        val back =findViewById<ImageView>(R.id.btn_back)
        // One font loaded from assets and applied to both lock buttons.
        val customFont: Typeface =
            Typeface.createFromAsset(assets, "fonts/font3.ttf")


        back.setOnClickListener {
            finish()
        }


        val fabScreenLock = findViewById<ExtendedFloatingActionButton>(R.id.fabScreenLock)
        val fabScreenUnLock = findViewById<ExtendedFloatingActionButton>(R.id.fabScreenUnLock)
        val base_control_exo = findViewById<FrameLayout>(R.id.base_control_exo)
        val screen_lock_control = findViewById<FrameLayout>(R.id.screen_lock_control)

        fabScreenLock.typeface = customFont
        fabScreenUnLock.typeface = customFont
        fabScreenUnLock.isExtended = false

        // Locking hides the whole control layer behind an overlay that holds only the unlock
        // button, so taps cannot reach the player controls.
        fabScreenLock.setOnClickListener {
            base_control_exo.visibility = View.INVISIBLE
            screen_lock_control.visibility = View.VISIBLE
            fabScreenUnLock.icon = resources.getDrawable(R.drawable.ic_lock_black, null)
        }

        // Unlocking takes two taps: the first expands the collapsed button with an open-lock icon,
        // and the second restores the controls and collapses it again.
        fabScreenUnLock.setOnClickListener {
            if (fabScreenUnLock.isExtended) {
                base_control_exo.visibility = View.VISIBLE
                screen_lock_control.visibility = View.INVISIBLE
                fabScreenUnLock.isExtended = false

            } else {
                fabScreenUnLock.icon = resources.getDrawable(R.drawable.ic_lock_open, null)
                fabScreenUnLock.extend()
            }


        }

    }

    /**
     * Builds a new player each time it is called, so it must be paired with releasePlayer to avoid
     * keeping two players alive.
     */
    private fun initializePlayer() {
        Log.d(TAQ, "initializePlayer()")

        player = SimpleExoPlayer.Builder(this).build()
        val playerView = findViewById<PlayerView>(R.id.playerViewOffline)
        playerView.player = player

        val uri: Uri = Uri.parse(this.url)


        val defaultHttpDataSourceFactory =
            DefaultHttpDataSourceFactory(Util.getUserAgent(this, "CalreTra"))
        // Every HTTP read passes through the cache. FLAG_BLOCK_ON_CACHE makes a read wait if
        // another reader holds the cache for the same content, instead of skipping the cache.
        val defaultDataSourceFactory = CacheDataSourceFactory(cache, defaultHttpDataSourceFactory,CacheDataSource.FLAG_BLOCK_ON_CACHE)

        val progressiveMediaSource = ProgressiveMediaSource.Factory(defaultDataSourceFactory)
            .createMediaSource(uri)


        val audioAttributes: AudioAttributes =
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE)
                .build()

        // Restores the state saved by releasePlayer before prepare. Passing false for
        // resetPosition keeps that seek, so playback resumes where it stopped.
        with(player!!) {
            playWhenReady = this@PlayerOffline.playWhenReady
            seekTo(currentWindow, playbackPosition)
            addListener(this@PlayerOffline)
            prepare(progressiveMediaSource, false, false)
            // The true flag lets the player handle audio focus itself, pausing or ducking when
            // another app takes focus.
            setAudioAttributes(audioAttributes, true)

        }
    }

    override fun onStart() {
        super.onStart()
        // From API 24 on, the player is built once the activity is visible, and onResume then sees
        // a non-null player and skips building it again.
        if (Util.SDK_INT >= 24) {
            Log.d(TAQ, "onStar() Util.SDK_INT >= 24 ")
            initializePlayer()
            if (findViewById<PlayerView>(R.id.playerViewOffline) != null) {
                findViewById<PlayerView>(R.id.playerViewOffline).onResume()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Below API 24, release happens in onPause, matching the build in onResume.
        if (Util.SDK_INT < 24) {
            Log.d(TAQ, "onPause()")
            releasePlayer()
            if (findViewById<PlayerView>(R.id.playerViewOffline) != null) {
                findViewById<PlayerView>(R.id.playerViewOffline).onPause()
            }
        }
    }

    /**
     * Sticky immersive full screen: the bars stay hidden, and a swipe shows them only for a short
     * time. It is reapplied on every resume because the system can clear these flags.
     */
    private fun hideSystemUi() {
        findViewById<PlayerView>(R.id.playerViewOffline).systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onResume() {
        super.onResume()

        hideSystemUi()
        // The null check also covers API 24 and up whenever the player has already been released,
        // for example after onStop, or after an error dialog when the activity returns without
        // passing through onStart.
        if (Util.SDK_INT < 24 || this.player == null) {
            Log.d(TAQ, "onResume()")
            initializePlayer()
            if (findViewById<PlayerView>(R.id.playerViewOffline) != null) {
                findViewById<PlayerView>(R.id.playerViewOffline).onResume()
            }
        }


    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= 24) {
            Log.d(TAQ, "onStop()")
            if (findViewById<PlayerView>(R.id.playerViewOffline) != null) {
                findViewById<PlayerView>(R.id.playerViewOffline).onPause()
            }
            // releasePlayer runs after the view is paused, and it saves the position before the
            // player is freed.
            releasePlayer()
        }
    }

    private fun releasePlayer() {
        // The position must be read before stop and release, because the player gives no useful
        // state after that. Nulling the field lets onResume know a rebuild is needed.
        player?.let { player ->
            Log.d(TAQ, "releasePlayer()")
            player.removeListener(this)
            playWhenReady = player.playWhenReady
            playbackPosition = player.currentPosition
            currentWindow = player.currentWindowIndex
            this.player!!.stop()
            player.release()
            this.player = null
        }

    }


    // EXO PLAYER EVENTS
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

        // Only buffering and ready change the spinner; idle and ended leave it as it was.
        if (playbackState == Player.STATE_BUFFERING) {
            findViewById<ProgressBar>(R.id.progress_playerOffline).visibility = View.VISIBLE
        } else if (playbackState == Player.STATE_READY) {
            findViewById<ProgressBar>(R.id.progress_playerOffline).visibility = View.INVISIBLE
        }

    }


    override fun onPlayerError(error:ExoPlaybackException) {
        Log.e(TAQ, "ExoPlayer: Player Error.", error)
        var message: String? = null
        isErrorCodec = false

        // Renderer errors are examined only when the cause is a decoder initialization failure.
        // All three branches below mark the error as a codec error, so any such failure leads to
        // the dialog that offers an external player.
        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            val decoderInitializationException: MediaCodecRenderer.DecoderInitializationException? = error.rendererException as? MediaCodecRenderer.DecoderInitializationException;

            if (decoderInitializationException != null) {
                message = "Error"
                // Если устройство не поддерживает декодирование
                try {
                    if (decoderInitializationException.cause is MediaCodecUtil.DecoderQueryException) {
                        isErrorCodec = true
                        message = getString(R.string.error_decoders_offline)
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        isErrorCodec = true
                        message =
                            getString(
                                R.string.error_decoders_offline,
                                decoderInitializationException.mimeType
                            )
                    } else {
                        isErrorCodec = true
                        message = getString(
                            R.string.error_decoders_offline,
                            decoderInitializationException.mimeType
                        )
                    }
                } catch (e: Exception) {
                }
            }
        } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            // Source errors, such as network or cache read failures, embed the exception message
            // in a formatted string resource. Error types other than renderer and source leave
            // message null, so the dialog below shows only its title.
            message = String.format(
                getString(R.string.error_else_offline),
                "Error Code: ${error.sourceException.message}"
            )
        }
        // The codec dialog shows a fixed string resource, so the message built above is used only
        // by the other dialog.
        if (isErrorCodec) {
            val dialogError =
                AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(R.string.exo_error_title)
                    .setMessage(R.string.error_decoders_offline)
                    .setPositiveButton(
                        R.string.other_player,
                        { dialogInterface: DialogInterface, i: Int ->
                            val videointent = Intent(Intent.ACTION_VIEW)
                            // Hands the same URL to any app that can play video, through a
                            // chooser, and then closes this screen.
                            videointent.setDataAndType(Uri.parse(url), "video/*")
                            startActivity(
                                Intent.createChooser(
                                    videointent,
                                    "اختيار مشغل خارجي"
                                )
                            )
                            player!!.stop()
                            releasePlayer()
                            finish()
                        }).setNegativeButton(
                        R.string.ok,
                        { dialogInterface: DialogInterface, i: Int ->
                            player!!.stop()
                            // Both buttons stop and release the player and then close the
                            // activity, so no path out of this dialog returns to playback.
                            releasePlayer()
                            finish()

                        }
                    )
                    .create()

            dialogError.show()


        } else {
            // A single OK button shows the message built above, then releases the player and
            // finishes.
            val dialogError =
                AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(R.string.exo_error_title)
                    .setMessage(message)
                    .setPositiveButton(
                        R.string.ok,
                        { dialogInterface: DialogInterface, i: Int ->
                            player!!.stop()
                            releasePlayer()
                            finish()

                        }
                    )
                    .create()

            dialogError.show()
        }


    }


}
