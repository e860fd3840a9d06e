/*
 * Drives the downloads screen end to end under Robolectric. A loopback HTTP server serves episode
 * bytes, and download() starts a download through the server-list screen. Each test then waits on
 * the download index and the Room table before checking the list that screen() builds. clean()
 * runs before every test, so downloads and Room rows left by an earlier test cannot show up in the
 * lists, and stop() shuts the server after each test. The shared failures counter lets a test make
 * the next requests for /flaky.mp4 fail.
 */
package com.calretra.ui.downloads

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.calretra.*
import com.calretra.services.CheckCache
import com.calretra.services.OfflineService
import com.calretra.ui.fetchUrl.FetchUrl
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.com.calretra.database.MyListRoomDb
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DownloadsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    @Volatile private var failures = 0
    /**
     * Binds to the loopback address on port 0, so the system picks a free port, which host then
     * reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = "episode bytes".toByteArray()
            // The decrement happens after the comparison. With failures = 1, the first request
            // sees 1 > 0 and gets a bodiless 404, leaving 0; the next request sees 0 and gets the
            // 200 body. Other paths never touch the counter, because && stops at the path check.
            if (exchange.requestURI.path == "/flaky.mp4" && failures-- > 0) exchange.sendResponseHeaders(404, -1)
            else exchange.sendResponseHeaders(200, body.size.toLong()).also { exchange.responseBody.write(body) }
            exchange.close()
        }
        start()
    }
    private val host = "http://${server.address.hostString}:${server.address.port}"
    /**
     * Lazy, so the download manager is first looked up inside a test, after clean() has created
     * OfflineService.
     */
    private val index by lazy { CheckCache.getDownloadManager(app)!!.downloadIndex }
    private val room = MyListRoomDb.getDatabase(app)

    @Before
    fun clean() {
        // The service is created before the remove-all request is sent to it.
        Robolectric.buildService(OfflineService::class.java).create()
        DownloadService.sendRemoveAllDownloads(app, OfflineService::class.java, false)
        room.viewDao().deleteAll()
    }

    @After
    fun stop() = server.stop(0) // a second stop is harmless

    /**
     * The cursor starts before the first row, so each element advances it once before reading
     * column 0. Ids come back sorted, e.g. 70+1+0 before 70+2+0.
     */
    private fun roomIds() = room.openHelper.readableDatabase.query("SELECT id FROM ItemDataDownload ORDER BY id").use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /** Downloads episode [ep] of show [id] from the server list, as the episode list opens it. */
    private fun download(id: String, ep: Int, url: String) {
        // A single url gives the server list one row, which is why row 0 is the one clicked.
        val intent = Intent().putExtra("name", "Show").putExtra("episode", "Ep $ep")
            .putExtra("urls", arrayListOf(url)).putExtra("type", "t").putExtra("id", id).putExtra("idEpisode", ep)
            .putExtra("position", 0).putExtra("v2", true).putExtra("exists", true)
        val rv = Robolectric.buildActivity(FetchUrl::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.recycler_view_servers)
        // Lets the server list finish loading before its first row is clicked.
        idle()
        rv.item(0).click(R.id.btn_download_server)
    }

    /** Waits until the screen has refreshed (1 s after each change) to [count] rows. */
    private fun RecyclerView.refreshedTo(count: Int) = apply { waitFor { idleLater(); adapter!!.itemCount == count } }

    private fun screen(): Pair<ActivityFragment, RecyclerView> {
        // Fragment number 9 is the one that shows the downloads list in download_recycler_view.
        val a = Robolectric.buildActivity(ActivityFragment::class.java, Intent().putExtra("fragment", 9)).setup().get()
        return a to a.findViewById(R.id.download_recycler_view)
    }

    /**
     * Assumes the most recent dialog is an AlertDialog; any other dialog type fails the cast.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun finishedDownloadIsListedPlaysFromCacheAndIsDeleted() {
        // Episode 2 comes from a local file URI, so it completes without the HTTP server.
        val file = File(app.filesDir, "ep2.mp4").apply { writeText("episode 2") }
        download("70", 1, "$host/ep1.mp4"); download("70", 2, Uri.fromFile(file).toString())
        // Download ids take the form show id, episode, then 0.
        waitFor { listOf("70+1+0", "70+2+0").all { index.getDownload(it)?.state == Download.STATE_COMPLETED } }
        assertEquals(listOf("70+1+0", "70+2+0"), roomIds())

        val (a, rv) = screen()
        assertEquals(listOf("Ep 1", "Ep 2"), rv.refreshedTo(2).texts(R.id.text_name_ep_downloads))
        // Once both downloads are completed, neither row may still show the in-progress label.
        assertEquals(listOf(View.GONE, View.GONE), (0..1).map { rv.item(it).findViewById<View>(R.id.item_text_downloading).visibility })

        // Stopping the server before playing shows that episode 1 plays from the cache; @After
        // then stops it a second time.
        server.stop(0)
        rv.item(0).performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerOffline::class.java.name, play.component!!.className)
        // Clears earlier dialogs, so any dialog found after this comes from the player, where it
        // would mean a playback error.
        ShadowDialog.reset()
        val player = Robolectric.buildActivity(PlayerOffline::class.java, play).setup().get().also { idle() }
        // Ends on either outcome, playback ready or an error dialog; the next line then requires
        // that no dialog appeared.
        waitFor { player.findViewById<View>(R.id.progress_playerOffline).visibility == View.INVISIBLE || ShadowDialog.getLatestDialog() != null }
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("Show\nEp 1", player.text(R.id._text_name_series))

        // Deleting one row must remove both its Room entry and its download index entry while
        // keeping the other episode.
        rv.item(0).click(R.id.btn_delete)
        confirm()
        waitFor { roomIds() == listOf("70+2+0") }
        assertEquals(listOf("Ep 2"), rv.refreshedTo(1).texts(R.id.text_name_ep_downloads))
        assertNull(index.getDownload("70+1+0"))

        // Delete all goes through the options menu and the same confirmation dialog.
        shadowOf(a).clickMenuItem(R.id.delete_all_downloads)
        confirm()
        waitFor { roomIds().isEmpty() }
        rv.refreshedTo(0)
        assertNull(index.getDownload("70+2+0"))
    }

    @Test
    fun failedDownloadSaysSoAndDownloadsAgain() {
        // One failure: the first request for flaky.mp4 returns 404 and the retry gets the body.
        failures = 1
        download("71", 3, "$host/flaky.mp4")
        waitFor { index.getDownload("71+3+0")?.state == Download.STATE_FAILED }
        val (_, rv) = screen()
        val row = rv.refreshedTo(1).item(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.text_download_failed).visibility)
        // Tapping a failed row shows a toast with the failure message instead of playing.
        row.performClick()
        assertEquals("فشل في التنزيل يرجى حذف الحلقة وإعادة التنزيل مرة اخرى", ShadowToast.getTextOfLatestToast())
        // The retry reuses the id 71+3+0, so the test waits on that same entry reaching completed.
        row.click(R.id.btn_reDownload)
        waitFor { index.getDownload("71+3+0")?.state == Download.STATE_COMPLETED }
        assertEquals(View.GONE, rv.refreshedTo(1).item(0).findViewById<View>(R.id.text_download_failed).visibility)
    }

    @Test
    fun leavingAndReopeningTheScreenDropsTheOldViewsObserver() {
        val (a, _) = screen()
        // The lookup relies on fragment 9 adding DownloadsFragment under the tag
        // "DownloadsFragment".
        val f = a.supportFragmentManager.findFragmentByTag("DownloadsFragment") as DownloadsFragment
        a.supportFragmentManager.beginTransaction().detach(f).commitNow()
        // Detaching destroys the fragment's view, so the view-lifecycle observer on allDownloads
        // must be gone. ViewModelProvider(f) returns the view model the fragment already holds.
        assertFalse(ViewModelProvider(f).get(DownloadsViewModel::class.java).allDownloads.hasObservers())
        // Reattaching creates a new view, and the download that follows must reach the list
        // through the new view's observer alone.
        a.supportFragmentManager.beginTransaction().attach(f).commitNow()
        download("72", 1, "$host/ep1.mp4")
        waitFor { index.getDownload("72+1+0")?.state == Download.STATE_COMPLETED }
        assertEquals(listOf("Ep 1"), a.findViewById<RecyclerView>(R.id.download_recycler_view).refreshedTo(1).texts(R.id.text_name_ep_downloads))
    }
}
