/*
 * Plays URLs served by a local HTTP server through PlayerActivity under Robolectric and checks
 * readiness, the cookie sent, the lock controls and the error dialogs. The server answers on its
 * own thread, so tests wait in settled, which idles the main looper until the progress view hides
 * or a dialog shows. Each test instance creates its own server and stops it afterwards.
 */
package com.calretra

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.ExoPlaybackException
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * Written on the server thread and read on the test thread, hence volatile; holds the last
     * request's Cookie header, or null when none was sent.
     */
    @Volatile private var cookie: String? = null
    /**
     * Port 0 lets the system pick a free loopback port; /missing.mp4 gets 404 with no body, any
     * other path 200 with a short body.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            cookie = exchange.requestHeaders.getFirst("Cookie")
            val body = "video bytes".toByteArray()
            if (exchange.requestURI.path == "/missing.mp4") exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
            exchange.close()
        }
        start()
    }
    private val host = "http://${server.address.hostString}"
    private val port = server.address.port

    @After
    fun stop() = server.stop(0)

    /**
     * The cookie defaults to the text "null", the value FetchUrl passes when it has no cookie.
     */
    private fun play(url: String, cookie: String = "null") = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent().putExtra("url", url).putExtra("name", "Show+Ep 1").putExtra("cookie", cookie)).setup().get().also { idle() }

    /** Waits until the player has reported ready (progress hidden again) or an error (a dialog). */
    private fun settled(a: PlayerActivity): AlertDialog? {
        val shown = { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
        // The progress view turns INVISIBLE once ready; a showing AlertDialog means an error ended
        // loading instead.
        waitFor { a.findViewById<View>(R.id.progress_player).visibility == View.INVISIBLE || shown() != null }
        return shown()
    }

    @Test
    fun urlThatOpensGetsReadyAndLockSwapsControls() {
        val a = play("$host:$port/ep1.mp4", "drive=1")
        assertNull(settled(a))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.progress_player).visibility)
        assertEquals("Show\nEp 1", a.text(R.id._text_name_series))
        // The cookie extra reaches the server as the request's Cookie header.
        assertEquals("drive=1", cookie)

        val controls = { listOf(R.id.base_control_exo, R.id.screen_lock_control).map { a.findViewById<View>(it).visibility } }
        a.click(R.id.fabScreenLock)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), controls())
        a.click(R.id.fabScreenUnLock) // a first tap only shows the unlock label
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), controls())
        a.click(R.id.fabScreenUnLock)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), controls())
    }

    @Test
    fun urlThatCantBeOpenedShowsErrorDialogAndOkCloses() {
        val a = play("$host:$port/missing.mp4")
        val dialog = settled(a)!!
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("404"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.isFinishing)

        // A port taken by the ServerSocket and released when use closes it; playing from it leads
        // to the check-your-connection message.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val offline = settled(play("$host:$closedPort/ep1.mp4"))!!
        assertEquals("تأكد من اتصالك بالإنترنت ثم اعد المحاولة مرة اخرى",
            offline.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun sourceErrorWithoutMessageShowsErrorDialog() {
        val a = play("$host:$port/ep1.mp4")
        assertNull(settled(a))
        // An IOException with no message still brings the error dialog, and its OK button closes
        // the player.
        a.onPlayerError(ExoPlaybackException.createForSource(IOException()))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.isFinishing)
    }
}
