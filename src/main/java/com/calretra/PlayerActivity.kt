/*
 * Plays one video URL taken from the launching intent with ExoPlayer, shows its title on two lines
 * and offers a screen-lock layer over the controls. The player exists only between paired
 * lifecycle callbacks: onStart and onStop on API 24 and above, onResume and onPause below, with
 * onResume also building it whenever none exists. releasePlayer saves the play flag, window and
 * position into fields that initializePlayer applies through seekTo, so playback resumes where it
 * stopped. The activity listens to its own player: buffering state drives the progress bar, and
 * errors end in a dialog whose buttons release the player and finish the activity.
 */
package com.calretra

import android.annotation.SuppressLint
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

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class PlayerActivity : AppCompatActivity(), Player.EventListener {

    private val TAQ = "exoPlayer"
    private var player: SimpleExoPlayer? = null
    /**
     * Resume state written by releasePlayer and read by initializePlayer; the defaults start
     * window 0 at 0 ms and play as soon as the media is ready.
     */
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition : Long = 0
    private var url: String? = null
    private var name: String? = null
    /**
     * Both flags are reset at the start of every onPlayerError call and only pick which dialog
     * that call shows.
     */
    private var isErrorCodec: Boolean = false
    private var isNoConnectToInternet: Boolean = false
    private  var cookie: String? = null


    @SuppressLint("AppBundleLocaleChanges")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val nameSeries = findViewById<TextView>(R.id._text_name_series)

        // Keeps the display from dimming or sleeping while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val fontTwo: Typeface = Typeface.createFromAsset(assets, "fonts/font3.ttf")

        if (intent.extras != null) {
            try {
                url = intent.getStringExtra("url")
                name = intent.getStringExtra("name")
                cookie = intent.getStringExtra("cookie")
                if (name != null) {
                    // The name is expected as season and episode joined by "+", e.g. "S1+E2" is
                    // shown as "S1" above "E2"; without a "+" split yields one element, index 1
                    // throws, and the catch below logs it and leaves the title unset.
                    val season = name.toString().split("+")[0]
                    val episode = name.toString().split("+")[1]
                    nameSeries.text = "$season\n$episode"
                }

            } catch (e: Exception) {
                    Log.d(TAQ, "error playbackPosition: ${e.message}")
            }

        }

        val imageButton = findViewById<ImageView>(R.id.btn_back)

        imageButton.setOnClickListener { finish() }

        val fabScreenLock = findViewById<ExtendedFloatingActionButton>(R.id.fabScreenLock)
        val fabScreenUnLock = findViewById<ExtendedFloatingActionButton>(R.id.fabScreenUnLock)
        val baseControl = findViewById<FrameLayout>(R.id.base_control_exo)
        val screenLockControl = findViewById<FrameLayout>(R.id.screen_lock_control)

        fabScreenLock.typeface = fontTwo
        fabScreenUnLock.typeface = fontTwo
        // Starts collapsed so that the first tap on it only extends it and does not unlock yet.
        fabScreenUnLock.isExtended = false


        // Locking hides the normal controls, shows the lock layer and resets the unlock button to
        // the closed-lock icon.
        fabScreenLock.setOnClickListener {
            baseControl.visibility = View.INVISIBLE
            screenLockControl.visibility = View.VISIBLE
            fabScreenUnLock.icon = resources.getDrawable(R.drawable.ic_lock_black, null)
        }

        fabScreenUnLock.setOnClickListener {
            // Unlocking takes two taps: the first extends the collapsed button with an open-lock
            // icon, the second, while extended, restores the controls and collapses it again.
            if (fabScreenUnLock.isExtended) {
                baseControl.visibility = View.VISIBLE
                screenLockControl.visibility = View.INVISIBLE
                fabScreenUnLock.isExtended = false
            }else {
                fabScreenUnLock.icon = resources.getDrawable(R.drawable.ic_lock_open, null)
                fabScreenUnLock.extend()
            }
        }
    }


    /**
     * Builds a new player on every call, so any earlier one must already be released; with no url
     * it returns leaving player null, and onResume will try again on the next resume.
     */
    private fun initializePlayer() {
        if (url == null) {
            return
        }

        val uri = Uri.parse(url)
        player = SimpleExoPlayer.Builder(this).build()
        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.player = player

        // Every HTTP request for the media carries a user agent built by ExoPlayer from the app's
        // package info and the given name.
        val dataSourceFactory: DataSource.Factory = DefaultHttpDataSourceFactory(Util.getUserAgent(this, "Anime Fire"))
        // A null cookie and the literal text "null" both mean no Cookie header; any other value is
        // added to every request this factory makes.
        if (cookie != null) {
            if (cookie != "null") {
                (dataSourceFactory as HttpDataSource.Factory).defaultRequestProperties.set("Cookie", cookie)
            }
        }
        // Progressive source: the URL is fetched as one media file through the HTTP factory above,
        // cookie header included.
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()


        player!!.playWhenReady = playWhenReady
        // The saved window and position are applied before prepare, and prepare with resetPosition
        // and resetState both false keeps that seek instead of starting from zero.
        player!!.seekTo(currentWindow, playbackPosition)
        player!!.addListener(this)
        player!!.prepare(mediaSource, false, false)
        // Passing true lets the player take and manage audio focus for movie-type media playback.
        player!!.setAudioAttributes(audioAttributes, true)

    }


    override fun onStart() {
        super.onStart()
        // On API 24 and above an activity can stay visible in multi-window while paused, so the
        // player is created here and freed in onStop; older versions use onResume and onPause.
        if (Util.SDK_INT >= 24) {
            Log.d(TAQ, "onStar() Util.SDK_INT >= 24 ")
            initializePlayer()
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                findViewById<PlayerView>(R.id.playerView).onResume()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT < 24) {
            Log.d(TAQ, "onPause()")
            releasePlayer()
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                findViewById<PlayerView>(R.id.playerView).onPause()
            }
        }
    }

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        @SuppressLint("CutPasteId") val playerView = findViewById<PlayerView>(R.id.playerView)
        // Immersive sticky full screen: status and navigation bars are hidden and only reappear
        // briefly on a swipe, while LAYOUT_STABLE keeps the layout from shifting when they do.
        playerView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume because the system can clear these flags while the activity is
        // in the background.
        hideSystemUi()
        // The null check also builds a player on API 24 and above when onStart left none, for
        // example because url was missing; in that case this call again returns without one.
        if (Util.SDK_INT < 24 || player == null) {
            initializePlayer()
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                findViewById<PlayerView>(R.id.playerView).onResume()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= 24) {
            Log.d(TAQ, "onStop()")
            if (findViewById<PlayerView>(R.id.playerView) != null) {
                // The view is paused before its player is released.
                findViewById<PlayerView>(R.id.playerView).onPause()
            }
            releasePlayer()
        }
    }

    /**
     * Captures playWhenReady, position and window before stop and release end the session; the
     * listener is removed first so teardown raises no callbacks, and nulling the field lets
     * onResume and later calls see that no player exists.
     */
    private fun releasePlayer() {
        if (player != null) {
            Log.d(TAQ, "releasePlayer()")
            player!!.removeListener(this)
            playWhenReady = player!!.playWhenReady
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            player!!.stop()
            player!!.release()
            player = null
        }
    }



    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Only buffering and ready move the spinner; idle and ended leave it as it was.
        if (playbackState == Player.STATE_BUFFERING) {
            val progressBar = findViewById<ProgressBar>(R.id.progress_player)
            progressBar.visibility = View.VISIBLE
        } else if (playbackState == Player.STATE_READY) {
            val progressBar = findViewById<ProgressBar>(R.id.progress_player)
            progressBar.visibility = View.INVISIBLE
        }
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        Log.e("exoPlayer", "ExoPlayer: Player Error.", error)
        var messageError: String? = null
        // Flags are cleared first so a previous error cannot select this call's dialog; the dialog
        // is then chosen codec first, connection second, generic last.
        isErrorCodec = false
        isNoConnectToInternet = false
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            // A source error whose message mentions failing to connect is treated as a lost
            // connection and gets its own dialog instead of the formatted source text.
            if (error.message.toString().contains("Unable to connect to")) {
                isNoConnectToInternet = true
                Log.e("exoPlayerError", "ExoPlayer TYPE_SOURCE: Player Error" + error.message)
            }
        }
        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            val cause: Exception = error.rendererException
            if (cause is MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                messageError = "Error"
                try {
                    // All three decoder branches set isErrorCodec, so every decoder initialization
                    // failure leads to the codec dialog, which shows the fixed error_decoders
                    // resource rather than messageError.
                    if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                        isErrorCodec = true
                        messageError = getString(R.string.error_decoders)
                    } else if (cause.secureDecoderRequired) {
                        isErrorCodec = true
                        messageError = getString(R.string.error_decoders, cause.mimeType)
                    } else {
                        isErrorCodec = true
                        messageError = getString(R.string.error_decoders, cause.mimeType)
                    }
                } catch (e: Exception) {
                }
            }
        } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            // Each source error, 403, 404 or any other, yields the same text: the source exception
            // message prefixed with "Error Code: " and formatted into the error_else resource.
            if (error.sourceException.message.toString().contains("403")) {
                messageError = java.lang.String.format(getString(R.string.error_else), "Error Code: " + error.sourceException.message)
            } else if (error.sourceException.message.toString().contains("404")) {
                messageError = java.lang.String.format(getString(R.string.error_else), "Error Code: " + error.sourceException.message)
            } else {
                messageError = java.lang.String.format(getString(R.string.error_else), "Error Code: " + error.sourceException.message)
            }
        }
        // Codec failures offer to open the same URL in another app, since this player could not
        // decode it.
        if (isErrorCodec) {
            val dialog = AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.exo_error_title)
                .setMessage(R.string.error_decoders)
                .setPositiveButton(R.string.other_player) { _: DialogInterface?, _: Int ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Hands the URL to any app that can view video through a chooser, then stops
                    // and releases this player and closes the activity.
                    intent.setDataAndType(Uri.parse(url), "video/*")
                    startActivity(
                        Intent.createChooser(
                            intent,
                            "اختيار مشغل خارجي"
                        )
                    )
                    player!!.stop()
                    releasePlayer()
                    finish()
                }
                .setNegativeButton(R.string.ok) { _: DialogInterface?, _: Int ->
                    player!!.stop()
                    releasePlayer()
                    finish()
                }.create()
            dialog.show()
        }
        else if (isNoConnectToInternet) {
            // Fixed message with only an OK button, which releases the player and finishes.
            val dialog = AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.exo_error_title)
                .setMessage("تأكد من اتصالك بالإنترنت ثم اعد المحاولة مرة اخرى")
                .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                    player!!.stop()
                    releasePlayer()
                    finish()
                }.create()
            dialog.show()
        }
        else {
            // Generic dialog showing messageError; that text stays null for error types other than
            // source and renderer, and for renderer errors that are not decoder initialization
            // failures.
            val dialog = AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.exo_error_title)
                .setMessage(messageError)
                .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                    player!!.stop()
                    releasePlayer()
                    finish()
                }
                .create()
            dialog.show()
        }

    }
}
