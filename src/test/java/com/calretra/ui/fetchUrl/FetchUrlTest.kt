/*
 * Exercises the server-list screen, opened either from a movie details page or from an episode
 * intent. It checks the server labels, the view counter and last-view record in Firestore, the
 * intent handed to the player, a download into the cache and Room, and how some links are filtered
 * or gated. open() starts the screen and returns it together with its list. episode() builds the
 * TV-episode intent, whose exists flag decides whether a view is counted.
 */
package com.calretra.ui.fetchUrl

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.*
import com.calretra.services.CheckCache
import com.calretra.services.OfflineService
import com.calretra.ui.details.DetailsMovieActivity
import com.com.calretra.database.MyListRoomDb
import com.google.android.exoplayer2.offline.Download
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FetchUrlTest {
    private val db = FirebaseFirestore.getInstance()
    /**
     * View counters live under Views/Views, in a movies or tv subcollection keyed by title id.
     */
    private val views = db.collection("Views").document("Views")

    private fun open(intent: Intent): Pair<FetchUrl, RecyclerView> {
        val a = Robolectric.buildActivity(FetchUrl::class.java, intent).setup().get().also { idle() }
        return a to a.findViewById(R.id.recycler_view_servers)
    }

    /**
     * exists = false stands for a first view of the episode; the second test shows that only this
     * case raises the counter.
     */
    private fun episode(id: String, exists: Boolean, vararg urls: String) = Intent().putExtra("name", "Show").putExtra("episode", "Ep 1")
        .putExtra("urls", arrayListOf(*urls)).putExtra("type", "t").putExtra("id", id).putExtra("idEpisode", 1)
        .putExtra("position", 0).putExtra("v2", true).putExtra("exists", exists)

    @Test
    fun movieServersPlayCountTheViewRecordLastViewAndDownload() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("fetch@mail.com", "secret1")
        val file = File(RuntimeEnvironment.getApplication().filesDir, "m50.mp4").apply { writeText("movie bytes") }
        db.collection("Movies").document("50").set(mapOf("id" to 50, "name" to "Movie 50", "image" to "img50",
            "urls" to listOf("https://cdn.example/m50.mp4", Uri.fromFile(file).toString()), "quality_url" to listOf("720", "1080")))
        val details = Robolectric.buildActivity(DetailsMovieActivity::class.java, Intent().putExtra("id", "50")).setup().get()
        idle()
        details.click(R.id.cardWatch)
        // The watch card on the details page starts FetchUrl, which is then built from that
        // started intent.
        val (a, servers) = open(shadowOf(details).nextStartedActivity)
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress_servers).visibility)
        assertEquals(listOf("سيرفر 1 (720)", "سيرفر 2 (1080)"), servers.texts(R.id.tv_server))
        idle()
        // With no counter document beforehand, one opening leaves the movie at 1 view.
        assertEquals(1L, views.collection("movies").document("50").get().result["views"])
        // The last-view document id is m followed by the movie id.
        val last = db.collection("MyList").document("LastViews").collection(auth.currentUser!!.uid).document("m50").get().result
        assertEquals("Movie 50", last["name"])

        servers.item(0).click(R.id.btn_watch_server)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The player gets the first server's url, and the movie name followed by a plus sign.
        assertEquals(listOf("https://cdn.example/m50.mp4", "Movie 50+"), listOf(play.getStringExtra("url"), play.getStringExtra("name")))

        // OfflineService must be created before a download starts, as in the downloads screen
        // tests.
        Robolectric.buildService(OfflineService::class.java).create()
        // Server 2 is the local file, so the download completes without network. Movie downloads
        // use the bare id 50 as their key.
        servers.item(1).click(R.id.btn_download_server)
        waitFor { CheckCache.getDownloadManager(a)!!.downloadIndex.getDownload("50")?.state == Download.STATE_COMPLETED }
        val room = MyListRoomDb.getDatabase(a).openHelper.readableDatabase
        // Returns null until the Room row exists; after that, it returns the name, url and type
        // columns in that order.
        val row = { room.query("SELECT name, url, type FROM ItemDataDownload WHERE id = '50'").use { c -> if (c.moveToFirst()) List(3, c::getString) else null } }
        waitFor { row() != null }
        assertEquals(listOf("Movie 50", Uri.fromFile(file).toString(), "1"), row())
    }

    @Test
    fun onlyAFirstViewCountsStoppedHostsAreHiddenAndDriveNeedsItsLogin() {
        views.collection("tv").document("60").set(mapOf("id" to 60, "views" to 4))
        open(episode("60", false, "https://cdn.example/e.mp4"))
        idle()
        // A first view raises the counter from 4 to 5, and the repeat view with exists = true
        // leaves it at 5.
        assertEquals(5L, views.collection("tv").document("60").get().result["views"])
        open(episode("60", true, "https://cdn.example/e.mp4"))
        idle()
        assertEquals(5L, views.collection("tv").document("60").get().result["views"])

        val (a, servers) = open(episode("61", true, "https://www.dailymotion.com/v", "https://drive.google.com/file/d/x"))
        // Of the two links only one row is listed, the Google Drive one, whose watch button is
        // then clicked.
        assertEquals(1, servers.adapter!!.itemCount)
        servers.item(0).click(R.id.btn_watch_server)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("Google Drive"))
        // The Drive link shows a dialog about its login instead of starting the player.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
