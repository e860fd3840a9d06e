/*
 * Exercises the two TV details screens against seeded Firestore shows, the Room watched store and
 * the offline download index. DetailsTVShowActivity is used here for shows with v2 false, and
 * DetailsNewTV for shows with v2 true. Each show document has one subcollection per season with
 * one document per episode. The tests cover episode pages that grow on scroll, the order and
 * season spinners, episode search, watched marks, opening servers, related parts, my-list and
 * chips, share, report, missing shows and reused rows. The private helpers seed data, read episode
 * numbers, scroll and pick spinner entries, and the assertions use them in the order shown.
 */
package com.calretra.ui.details

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.*
import com.calretra.services.CheckCache
import com.calretra.services.OfflineService
import com.calretra.ui.animationsCategory.RelatedFragment
import com.calretra.ui.fetchUrl.FetchUrl
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.com.calretra.database.MyListRoomDb
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.jaredrummler.materialspinner.MaterialSpinner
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

@RunWith(RobolectricTestRunner::class)
class DetailsTVTest {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Watched marks are checked through this Room DAO, not on screen, by keys built from the show,
     * season and episode.
     */
    private val dao = MyListRoomDb.getDatabase(RuntimeEnvironment.getApplication()).viewDao()

    private fun <T : Activity> open(type: Class<T>, id: String) =
        Robolectric.buildActivity(type, Intent().putExtra("id", id)).setup().get().also { idle() }

    /**
     * Writes the show with the extra fields merged in, then episodes 1..count in each named season
     * subcollection, each with its own url. For example, season_2 with count 2 writes episodes 1
     * and 2.
     */
    private fun show(id: Int, fields: Map<String, Any>, seasons: Map<String, Int>) {
        db.collection("TVShow").document("$id").set(mapOf("id" to id, "name" to "Show $id", "idType" to "t") + fields)
        for ((season, count) in seasons) for (ep in 1..count) db.collection("TVShow").document("$id").collection(season)
            .document("$ep").set(mapOf("idEpisode" to ep, "name" to "", "urls" to listOf("https://cdn.example/$id/$season/$ep.mp4")))
    }

    /**
     * Keeps the text before the first dot of each episode name, which the assertions compare with
     * episode numbers.
     */
    private fun titles(a: Activity, list: Int) = a.findViewById<RecyclerView>(list).texts(R.id.text_name_ep).map { it.substringBefore('.') }

    private fun scrollToEnd(a: Activity, scroll: Int) {
        // A scroll of 100000 px goes past any content these lists have, so the scroll view ends at
        // its bottom.
        a.laidOut().findViewById<NestedScrollView>(scroll).scrollTo(0, 100_000)
        idleLater()
    }

    /** Picks item [index] in the spinner's popup list (which leaves out the selected item). */
    private fun choose(a: Activity, spinner: Int, index: Int) = a.findViewById<MaterialSpinner>(spinner).run {
        // With selectedIndex 0, asking for 1 clicks popup row 0. With selectedIndex 2, asking for
        // 0 clicks row 0 unchanged.
        listView.performItemClick(null, if (index > selectedIndex) index - 1 else index, 0)
        idle()
    }

    /**
     * Episode numbers as strings from the upper bound down. For example, descending(17, 3) gives
     * "17" through "3", fifteen items.
     */
    private fun descending(from: Int, to: Int) = (from downTo to).map { "$it" }

    @Test
    fun oldShowSeasonsPagesOrderWatchedMarksAndEpisodeOpensServers() {
        show(30, mapOf("v2" to false, "seasons" to listOf("الموسم 1", "الموسم 2")), mapOf("season_1" to 17, "season_2" to 2))
        val a = open(DetailsTVShowActivity::class.java, "30")
        // The first page holds 15 episodes, 17 down to 3, while the count text still reports all
        // 17.
        assertEquals(descending(17, 3), titles(a, R.id.recycler_view_Ep))
        assertEquals("عدد الحلقات : 17", a.text(R.id.text_ep_count))
        scrollToEnd(a, R.id.nestedScrollView)
        // Scrolling to the end appends the rest, 2 and 1.
        assertEquals(descending(17, 1), titles(a, R.id.recycler_view_Ep))
        choose(a, R.id.spinner_ascending, 1)
        // Ascending restarts from the first page: 1 to 15.
        assertEquals((1..15).map { "$it" }, titles(a, R.id.recycler_view_Ep))
        choose(a, R.id.spinner, 1)
        // Season 2 has two episodes, and they come ascending because the order chosen before still
        // applies.
        assertEquals(listOf("1", "2"), titles(a, R.id.recycler_view_Ep))

        val row = a.findViewById<RecyclerView>(R.id.recycler_view_Ep).item(0)
        row.click(R.id.iconEye)
        // On this screen the key is show, s plus season, and episode: "30+s2+1". waitFor polls
        // because the result is read back from Room.
        waitFor { dao.checkWatched("30+s2+1") }
        row.click(R.id.iconEyeOrang)
        waitFor { !dao.checkWatched("30+s2+1") }
        // Opening an episode passes its url list and a season-and-episode label to FetchUrl. It
        // also marks both that episode and the show key t30 as watched.
        row.click(R.id.card_episode)
        val fetch = shadowOf(a).nextStartedActivity
        assertEquals(FetchUrl::class.java.name, fetch.component!!.className)
        assertEquals(listOf("https://cdn.example/30/season_2/1.mp4"), fetch.getSerializableExtra("urls"))
        assertEquals(listOf("Show 30", "الموسم 2  الحلقة 1"), listOf(fetch.getStringExtra("name"), fetch.getStringExtra("episode")))
        waitFor { dao.checkWatched("30+s2+1") && dao.checkWatched("t30") }
    }

    @Test
    fun newShowEpisodesSearchRelatedMarksMyListChipsShareAndReport() {
        show(40, mapOf("v2" to true, "related" to true, "partsName" to "Saga"), mapOf("season_1" to 20))
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("tv@mail.com", "secret1")
        val uid = auth.currentUser!!.uid
        val a = open(DetailsNewTV::class.java, "40")
        val list = R.id.recycler_view_Ep_new_tv
        // This screen also pages by 15: 20 down to 6.
        assertEquals(descending(20, 6), titles(a, list))
        scrollToEnd(a, R.id.nestedScrollView_new_tv)
        assertEquals(descending(20, 1), titles(a, list))
        choose(a, R.id.spinner_ascending_new_tv, 1)
        assertEquals((1..15).map { "$it" }, titles(a, list))
        a.findViewById<EditText>(R.id.ed_episode_search).setText("12"); idle()
        // Searching "12" lists episode 12 onward (12 to 20), not just names that contain 12, and
        // keeps the ascending order.
        assertEquals((12..20).map { "$it" }, titles(a, list))
        a.findViewById<RecyclerView>(list).item(0).click(R.id.iconEye)
        // On this screen the watched key has no season part: "40+12".
        waitFor { dao.checkWatched("40+12") }

        a.click(R.id.btn_related)
        val related = shadowOf(a).nextStartedActivity
        // The related button opens ActivityFragment with fragment 7, the show's partsName and its
        // id as a string, and building that intent gives a single RelatedFragment.
        assertEquals(listOf(7, "Saga", "40"), listOf(related.getIntExtra("fragment", 0), related.getStringExtra("related"), related.getStringExtra("id")))
        val relatedScreen = Robolectric.buildActivity(ActivityFragment::class.java, related).setup().get()
        assertTrue(relatedScreen.supportFragmentManager.fragments.single() is RelatedFragment)

        val myList = db.collection("MyList").document("MyList").collection(uid).document("t40")
        a.click(R.id.fab_add); idle()
        assertEquals("Show 40", myList.get().result["name"])
        a.click(R.id.fab_add); idle()
        assertFalse(myList.get().result.exists())
        a.click(R.id.chipDoneWatched_new_tv); idle()
        val watched = db.collection("MyList").document("MyListV2").collection(uid).document("t40").get().result
        // Only the clicked chip's flag is true, and the other two are stored as false.
        assertEquals(listOf(false, false, true), listOf("watching_now", "would_like_watch_it", "watched_done").map { watched[it] })
        a.click(R.id.fab_share); idle()
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://www.example.com/?id=40+3"))
        shadowOf(a).clickMenuItem(R.id.report)
        ShadowDialog.getLatestDialog().window!!.decorView.apply { findViewById<EditText>(R.id.ed_report).setText("Ep 3 is broken"); click(R.id.btn_send_report) }
        idle()
        // Filtering by id makes single() see only this show's report.
        assertEquals("Ep 3 is broken", db.collection("Reports").whereEqualTo("id", "40").get().result.single()["message"])
    }

    @Test
    fun searchWithoutResultSaysSoClearingReloadsAndEpisodeWithoutServersStaysPut() {
        show(41, mapOf("v2" to true), mapOf("season_1" to 3))
        // set replaces the whole document, so episode 3 is left with no urls.
        db.collection("TVShow").document("41").collection("season_1").document("3").set(mapOf("idEpisode" to 3, "name" to ""))
        val a = open(DetailsNewTV::class.java, "41")
        val search = a.findViewById<EditText>(R.id.ed_episode_search)
        search.setText("9"); idle()
        // None of the three episodes matches 9, so a toast reports no results.
        assertEquals("لا يوجد نتائج", ShadowToast.getTextOfLatestToast())
        search.setText(""); idle()
        // Clearing the search reloads the full list, newest first.
        assertEquals(descending(3, 1), titles(a, R.id.recycler_view_Ep_new_tv))
        a.findViewById<RecyclerView>(R.id.recycler_view_Ep_new_tv).item(0).click(R.id.card_episode)
        // Row 0 is episode 3, the one without urls. A toast appears and nothing starts.
        assertEquals("حدث خطأ يرجى التبليغ عن الحلقة", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun unloadedShowShareChipsRelatedReportAndOrderDoNotCrash() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("noshow@mail.com", "secret1")
        fun report(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.apply {
            findViewById<EditText>(R.id.ed_report).setText(text); click(R.id.btn_send_report); idle() }
        fun reported(id: String) = db.collection("Reports").whereEqualTo("id", id).get().result.single()["message"]
        val tv = open(DetailsNewTV::class.java, "42") // no such show: its details never load
        // Shows 42 and 43 have no document. Clicks that need the loaded show must start nothing,
        // yet reports still save under the id from the intent.
        listOf(R.id.fab_share, R.id.btn_related, R.id.chipWatchingNow_new_tv).forEach { tv.click(it) }
        shadowOf(tv).clickMenuItem(R.id.report); report("Blank page")
        assertNull(shadowOf(tv).nextStartedActivity)
        assertEquals("Blank page", reported("42"))
        val old = open(DetailsTVShowActivity::class.java, "43")
        // The old screen opens its report dialog from btn_report instead of the menu.
        listOf(R.id.fab_share, R.id.chipWatchingNow_tv, R.id.btn_report).forEach { old.click(it) }
        report("Still blank")
        choose(old, R.id.spinner_ascending, 1)
        assertNull(shadowOf(old).nextStartedActivity)
        assertEquals("Still blank", reported("43"))
    }

    @Test
    fun scrollingTheEpisodesWhileASearchRunsKeepsTheList() {
        show(44, mapOf("v2" to true), mapOf("season_1" to 20))
        val a = open(DetailsNewTV::class.java, "44")
        val list = a.findViewById<RecyclerView>(R.id.recycler_view_Ep_new_tv).apply { lay(600) }
        a.findViewById<EditText>(R.id.ed_episode_search).setText("12")
        list.scrollToEnd() // before the search's results come
        // Scrolling while the search is pending must not leave unfiltered episodes in the list:
        // only 12 to 20 remain.
        assertEquals((12..20).map { "$it" }, titles(a, R.id.recycler_view_Ep_new_tv))
    }

    @Test
    fun downloadedLabelStaysWithTheDownloadedEpisodeWhenItsRowIsReused() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "ep3.mp4").apply { writeText("episode 3") }
        Robolectric.buildService(OfflineService::class.java).create()
        val ids = listOf("52+3+0", "53+3+0") // "<show>+<episode>+<position>": episode 3 heads each list
        for (id in ids) DownloadService.sendAddDownload(app, OfflineService::class.java,
            DownloadRequest(id, DownloadRequest.TYPE_PROGRESSIVE, Uri.fromFile(file), emptyList(), null, null), false)
        val index = CheckCache.getDownloadManager(app)!!.downloadIndex
        // Both downloads must be completed in the index before the shows are seeded and opened.
        waitFor { ids.all { index.getDownload(it)?.state == Download.STATE_COMPLETED } }
        // Show 52 goes to the old screen and 53 to the new one. Each has three episodes, so
        // episode 3 heads both descending lists.
        show(52, mapOf("v2" to false, "seasons" to listOf("الموسم 1")), mapOf("season_1" to 3))
        show(53, mapOf("v2" to true), mapOf("season_1" to 3))
        for (rv in listOf(open(DetailsTVShowActivity::class.java, "52").findViewById<RecyclerView>(R.id.recycler_view_Ep),
                open(DetailsNewTV::class.java, "53").findViewById<RecyclerView>(R.id.recycler_view_Ep_new_tv))) {
            val adapter = rv.adapter!!
            val row = adapter.createViewHolder(rv, 0)
            // One holder is bound to position 0 (episode 3, downloaded) and then position 1
            // (episode 2, not downloaded). The label must go from visible to gone, not stay
            // visible from the first bind.
            val labels = listOf(0, 1).map { adapter.bindViewHolder(row, it); row.itemView.findViewById<View>(R.id.text_downloaded_ep).visibility }
            assertEquals(listOf(View.VISIBLE, View.GONE), labels)
        }
    }
}
