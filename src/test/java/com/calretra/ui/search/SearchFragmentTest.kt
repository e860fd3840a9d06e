/*
 * Checks the search tab under both back ends chosen by the Keys document. When search_firestore is
 * true it searches Firestore; otherwise it queries an Algolia index named by INDEX, using
 * APPLICATION_ID and API_KEY. openSearchAndType() opens the tab once per test and reuses it for
 * later queries, while results and nothing look their views up afresh on each use.
 */
package com.calretra.ui.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.algolia.search.saas.Client
import com.calretra.MainActivity
import com.calretra.R
import com.calretra.doc
import com.calretra.idleLater
import com.calretra.item
import com.calretra.lay
import com.calretra.openTab
import com.calretra.texts
import com.calretra.ui.details.DetailsNewTV
import com.mancj.materialsearchbar.MaterialSearchBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    private lateinit var activity: MainActivity
    private val results get() = activity.findViewById<RecyclerView>(R.id.recycler_view_search)
    private val nothing get() = activity.findViewById<View>(R.id.linear_text_nothing).visibility

    private fun openSearchAndType(text: String) {
        // Only the first call in a test opens the tab; later calls type into the same search bar.
        if (!::activity.isInitialized) activity = openTab(R.id.navigation_search)
        activity.findViewById<MaterialSearchBar>(R.id.searchBar).text = text
        idleLater()
    }

    @Test
    fun findsTitlesByTheirFirstLettersAndOpensOne() {
        doc("Keys", "Keys", "NEW_DATA15" to true, "search_firestore" to true)
        doc("TVShow", 1, "id" to 1, "name" to "Naruto", "nameSearch" to "naruto", "idType" to "t", "v2" to true)
        doc("TVShow", 2, "id" to 2, "name" to "One Piece", "nameSearch" to "one piece", "idType" to "t")
        doc("Movies", 3, "id" to 3, "name" to "Naruto the Movie", "nameSearch" to "naruto the movie", "idType" to "m")
        doc("Movies", 4, "id" to 4, "name" to "Kimi no Na wa", "nameSearch" to "kimi no na wa", "idType" to "m")

        openSearchAndType("Na")
        // Two letters start no search at all, so the results list still has no adapter.
        assertEquals(null, results.adapter)
        openSearchAndType("Nar")
        // "Nar" matches the lowercase nameSearch of one show and one movie, and the list mixes
        // both collections.
        assertEquals(listOf("Naruto", "Naruto the Movie"), results.texts(R.id.tv_name_card))
        assertEquals(View.GONE, nothing)
        results.item(0).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsNewTV::class.java.name, details.component!!.className)
        assertEquals("1", details.getStringExtra("id"))
        openSearchAndType("xyz")
        // A query with no match shows the nothing view.
        assertEquals(View.VISIBLE, nothing)
    }

    @Test
    fun asksTheAlgoliaIndexWhenKeysSaySo() {
        doc("Keys", "Keys", "NEW_DATA15" to true, "search_firestore" to false, "APPLICATION_ID" to "app", "API_KEY" to "key", "INDEX" to "anime")
        // The index named in Keys gets one hit, which is then found by its first letters.
        Client("app", "key").getIndex("anime").addObject(JSONObject(mapOf("objectID" to "t+7", "name" to "Bleach", "image" to "",
            "v2" to false, "animeType" to "مسلسل")))
        openSearchAndType("Blea")
        assertEquals(listOf("Bleach"), results.texts(R.id.tv_name_card))
    }

    @Test
    fun scrollingWhileANewSearchIsPendingKeepsTheGridWhole() {
        doc("Keys", "Keys", "NEW_DATA15" to true, "search_firestore" to true)
        // Thirty titles, Zoro 10 to Zoro 39, all match both queries.
        for (i in 10..39) doc("TVShow", 100 + i, "id" to 100 + i, "name" to "Zoro $i", "nameSearch" to "zoro $i", "idType" to "t")
        openSearchAndType("Zor")
        // Gives the results list a height, so the scroll below has room to move.
        results.lay(600)
        activity.findViewById<MaterialSearchBar>(R.id.searchBar).text = "Zoro"
        // Scrolls while the search for Zoro has not yet run. Afterwards the grid must hold exactly
        // the 30 titles, with none lost or shown twice.
        results.scrollBy(0, 1000)
        idleLater()
        assertEquals(30, results.texts(R.id.tv_name_card).size)
    }

    @Test
    fun aFailedAlgoliaSearchHidesTheSpinnerAndSaysSo() {
        doc("Keys", "Keys", "NEW_DATA15" to true, "search_firestore" to false, "APPLICATION_ID" to "app", "API_KEY" to "key", "INDEX" to "anime2")
        // a hit without "v2" makes the result unreadable
        Client("app", "key").getIndex("anime2").addObject(JSONObject(mapOf("objectID" to "t+8", "name" to "Gintama", "image" to "", "animeType" to "مسلسل")))
        openSearchAndType("Gint")
        // When the hit cannot be read, the spinner must be hidden and an error toast shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_search).visibility)
        assertEquals("خطأ في التحميل حاول مرة اخرى !", ShadowToast.getTextOfLatestToast())
    }
}
