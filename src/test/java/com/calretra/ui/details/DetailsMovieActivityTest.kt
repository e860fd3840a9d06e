/*
 * Exercises the movie details screen against Firestore and the offline download service. The main
 * test seeds three movies of one saga and opens one. It then walks through the shown fields, the
 * similar list and its order dialog, adding the movie to the user's list and removing it, the
 * three watch chips, a report, share and watch. It ends with the downloaded badge after a
 * completed download. Two shorter tests cover fab_add while signed out, which must lead to login,
 * and an id with no document, where share, watch and a chip click must start nothing.
 */
package com.calretra.ui.details

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.calretra.*
import com.calretra.services.CheckCache
import com.calretra.services.OfflineService
import com.calretra.ui.fetchUrl.FetchUrl
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailsMovieActivityTest {
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Builds a new DetailsMovieActivity for the id extra and calls idle before returning. The
     * final assertion uses this to see the badge on a freshly opened screen.
     */
    private fun open(id: String) =
        Robolectric.buildActivity(DetailsMovieActivity::class.java, Intent().putExtra("id", id)).setup().get().also { idle() }

    private fun similar(a: DetailsMovieActivity) = a.findViewById<RecyclerView>(R.id.recycler_view_similar).texts(R.id.tv_name_card)

    /**
     * Every seeded movie has partsName Saga, so each one appears in the others' similar list, and
     * only id and YOP differ between them.
     */
    private fun movie(id: Int, yop: Int) = db.collection("Movies").document("$id").set(mapOf("id" to id, "name" to "Movie $id",
        "idType" to "m", "partsName" to "Saga", "YOP" to yop, "type" to "Action", "year" to "2001", "length" to "120 min",
        "country" to "Japan", "quality" to "HD", "rate" to 8.5, "studios" to "Ghibli", "urls" to listOf("https://cdn.example/a.mp4")))

    @Test
    fun movieDetailsSimilarMyListChipsReportShareWatchAndDownloadedBadge() {
        movie(12, 2003); movie(13, 2001); movie(15, 2005)
        auth.createUserWithEmailAndPassword("movie@mail.com", "secret1")
        val uid = auth.currentUser!!.uid
        val a = open("12")
        assertEquals(listOf("Movie 12", "Action", "2001", "120 min", "8.5", "Japan", "HD", "إنتاج: Ghibli"),
            listOf(R.id.text_name_m, R.id.text_type_m, R.id.text_year_m, R.id.text_length_m, R.id.text_rate_m,
                R.id.text_country_m, R.id.text_quality_m, R.id.text_studio_movie).map { a.text(it) })
        // Movie 12 is left out and the others come newest first: 15 (2005) before 13 (2001).
        assertEquals(listOf("Movie 15", "Movie 13"), similar(a))
        a.click(R.id.title_similar)
        ShadowDialog.getLatestDialog().window!!.decorView.click(R.id.tv_oldest); idle()
        // Choosing oldest in the dialog flips them to 13 (2001) then 15 (2005).
        assertEquals(listOf("Movie 13", "Movie 15"), similar(a))

        // The list entry is stored per user under MyList/MyList/<uid>, keyed by the prefix m plus
        // the movie id.
        val myList = db.collection("MyList").document("MyList").collection(uid).document("m12")
        a.click(R.id.fab_add); idle()
        assertEquals("Movie 12", myList.get().result["name"])
        // A second fab_add click toggles the entry off, so the document is deleted.
        a.click(R.id.fab_add); idle()
        assertFalse(myList.get().result.exists())
        // The three chips are not exclusive: after clicking all of them, each flag reads true in
        // the MyListV2 document.
        listOf(R.id.chipWatchingNow, R.id.chipLikeToWatchIt, R.id.chipDoneWatched).forEach { a.click(it) }
        idle()
        val watched = db.collection("MyList").document("MyListV2").collection(uid).document("m12").get().result
        assertEquals(listOf(true, true, true), listOf("watching_now", "would_like_watch_it", "watched_done").map { watched[it] })

        shadowOf(a).clickMenuItem(R.id.report)
        ShadowDialog.getLatestDialog().window!!.decorView.apply { findViewById<EditText>(R.id.ed_report).setText("No sound"); click(R.id.btn_send_report) }
        idle()
        val sent = db.collection("Reports").get().result.single()
        // The report stores the movie id as a string, the typed message, the movie name and the
        // signed-in user's email.
        assertEquals(listOf("12", "No sound", "Movie 12", "movie@mail.com"), listOf("id", "message", "name", "email").map { sent[it] })
        a.click(R.id.fab_share); idle()
        // Share goes through a chooser, so the shared text is inside the wrapped EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://www.example.com/?id=12+2"))
        a.click(R.id.cardWatch)
        val fetch = shadowOf(a).nextStartedActivity
        assertEquals(FetchUrl::class.java.name, fetch.component!!.className)
        // FetchUrl receives the movie's urls list unchanged.
        assertEquals(listOf("https://cdn.example/a.mp4"), fetch.getSerializableExtra("urls"))

        // A local file is downloaded through OfflineService under request id "12", the bare movie
        // id, and the test waits until the index reports it as completed.
        val file = File(a.filesDir, "m12.mp4").apply { writeText("video") }
        Robolectric.buildService(OfflineService::class.java).create()
        DownloadService.sendAddDownload(a, OfflineService::class.java,
            DownloadRequest("12", DownloadRequest.TYPE_PROGRESSIVE, Uri.fromFile(file), emptyList(), null, null), false)
        waitFor { CheckCache.getDownloadManager(a)!!.downloadIndex.getDownload("12")?.state == Download.STATE_COMPLETED }
        assertEquals(View.VISIBLE, open("12").findViewById<View>(R.id.text_downloaded_m).visibility)
    }

    @Test
    fun signedOutMyListAsksForLogin() {
        movie(20, 2000)
        auth.signOut()
        val a = open("20")
        a.click(R.id.fab_add)
        // The login button in the dialog that appears starts LoginActivity.
        ShadowDialog.getLatestDialog().window!!.decorView.click(R.id.btn_login_dialog)
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun missingMovieShareWatchAndChipsDoNotCrash() {
        auth.createUserWithEmailAndPassword("nomovie@mail.com", "secret1")
        val a = open("98") // no such movie: its details never load
        listOf(R.id.fab_share, R.id.cardWatch, R.id.chipWatchingNow).forEach { a.click(it) }
        idle()
        // No details loaded, so none of the three clicks may start an activity.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
