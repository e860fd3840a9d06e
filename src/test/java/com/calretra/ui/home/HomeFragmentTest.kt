/*
 * Checks the home screen built from Firestore data: row 0 holds the banners, row 1 the latest
 * episodes, and rows 2 to 8 seven card sections. Each section has a header that opens a paged list
 * in ActivityFragment. The first test seeds documents with doc() and derives each section's
 * expected order from the seeded rates, ids, views and flags. The second binds MyGroupAdapter rows
 * by hand to check that a recycled row is reset, and the third binds MyImageGroupAdapter rows to
 * check the add button against MyList. section() writes a collection and returns its query
 * snapshot for those adapters.
 */
package com.calretra.ui.home

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.AdaptersHome.MyGroupAdapter
import com.calretra.AdaptersHome.MyImageGroupAdapter
import com.calretra.MainActivity
import com.calretra.Models.ItemData
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.click
import com.calretra.doc
import com.calretra.idle
import com.calretra.idleLater
import com.calretra.item
import com.calretra.scrollToEnd
import com.calretra.texts
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Test
    fun showsTheSectionsAndOpensTheirListsAndCards() {
        // The Keys document sets the values that MainActivity copies into Common, which are
        // checked just after the activity starts.
        doc("Keys", "Keys", "NEW_DATA15" to true, "search_firestore" to false, "thisYear" to 2030, "INDEX" to "idx")
        doc("DataHome/ImageHome/ImageHome", 1, "id" to 1, "name" to "Banner", "type" to "Banner text", "idType" to "t")
        for (i in 1..12) doc("DataHome/LastEpisode/LastEpisode", i, "id" to i, "name" to "Ep $i", "idType" to "t", "idOrder" to i)
        // Rate equals the id, show 26 is not allowed for reading, and even ids carry the first
        // status value while odd ids carry the second.
        for (i in 1..26) doc("TVShow", i, "id" to i, "name" to "Anime $i", "idType" to "t", "v2" to true, "rate" to i,
            "allowReading" to (i != 26), "status" to if (i % 2 == 0) "مستمر" else "مكتمل")
        // Rate is 4 - i, so Movie 1 rates highest at 3 while Movie 3 has the highest id.
        for (i in 1..3) doc("Movies", i, "id" to i, "name" to "Movie $i", "idType" to "m", "rate" to 4 - i)
        doc("Views/Views/tv", 7, "id" to 7, "name" to "Anime 7", "idType" to "t", "views" to 50)
        doc("Views/Views/movies", 2, "id" to 2, "name" to "Movie 2", "idType" to "m", "views" to 9)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleLater()
        assertEquals(2030, Common.thisYear)
        assertEquals(false, Common.searchFirestore)
        assertEquals("idx", Common.INDEX)

        val home = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The episode row (1) uses its own title view id, while the section rows use itemTitle.
        val titles = (1..8).map { home.item(it).findViewById<TextView>(if (it == 1) R.id.itemTitle_episode else R.id.itemTitle).text.toString() }
        assertEquals(listOf("آخر الحلقات المضافة", "آخر الأنميات المضافة", "آخر الأفلام المضافة", "الأنميات الأكثر مشاهدة",
            "الأفلام الأكثر مشاهدة", "أفضل الأنميات المستمرة", "أفضل الأنميات", "أفضل الأفلام"), titles)
        assertEquals(listOf("Banner text"), home.item(0).findViewById<RecyclerView>(R.id.recycler_view_image).texts(R.id.text_image_home))
        val firstCards = (2..8).map { home.item(it).findViewById<RecyclerView>(R.id.recycler_view_list).texts(R.id.tv_name_card_home)[0] }
        // Anime 26 is hidden by allowReading, so the newest show is Anime 25, and Movie 3 is the
        // newest movie. Anime 7 and Movie 2 are the only titles with views. Row 6 picks Anime 24,
        // the highest-rated allowed even id, so it filters on the status value given to even ids.
        // Anime 25 rates highest overall, and Movie 1 rates highest among movies.
        assertEquals(listOf("Anime 25", "Movie 3", "Anime 7", "Movie 2", "Anime 24", "Anime 25", "Movie 1"), firstCards)
        assertEquals("Ep 12", home.item(1).findViewById<RecyclerView>(R.id.recycler_view_episode).texts(R.id.tv_episode_card)[0])

        // Row 3's first card is Movie 3, so its details page opens with id "3".
        home.item(3).findViewById<RecyclerView>(R.id.recycler_view_list).item(0).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsMovieActivity::class.java.name, details.component!!.className)
        assertEquals("3", details.getStringExtra("id"))

        home.item(2).findViewById<View>(R.id.relative_itemTitle).performClick()
        val seeAll = shadowOf(activity).nextStartedActivity
        // The see-all header of row 2 opens ActivityFragment with fragment number 5.
        assertEquals(5, seeAll.getIntExtra("fragment", 0))
        val list = Robolectric.buildActivity(ActivityFragment::class.java, seeAll).setup().get()
        idleLater()
        assertEquals("آخر الأنميات المضافة", list.findViewById<TextView>(R.id.titleToolbarActivityFragments).text.toString())
        val grid = list.findViewById<RecyclerView>(R.id.recycler_view_category)
        // The first page holds 24 cards, Anime 25 down to 2. Scrolling to the end loads only Anime
        // 1, and Anime 26 never appears.
        assertEquals((25 downTo 2).map { "Anime $it" }, grid.texts(R.id.tv_name_card))
        grid.scrollToEnd()
        assertEquals((25 downTo 1).map { "Anime $it" }, grid.texts(R.id.tv_name_card))
        grid.item(0).performClick()
        val anime = shadowOf(list).nextStartedActivity
        assertEquals(DetailsNewTV::class.java.name, anime.component!!.className)
        assertEquals("25", anime.getStringExtra("id"))

        home.item(1).findViewById<View>(R.id.relative_itemTitle_episode).performClick()
        val episodes = Robolectric.buildActivity(ActivityFragment::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idleLater()
        val epList = episodes.findViewById<RecyclerView>(R.id.recycler_view_category_ep)
        // The episode list pages by 10: Ep 12 down to 3 at first, then all 12 after scrolling.
        assertEquals((12 downTo 3).map { "Ep $it" }, epList.texts(R.id.text_episode_tow))
        epList.scrollToEnd()
        assertEquals((12 downTo 1).map { "Ep $it" }, epList.texts(R.id.text_episode_tow))
    }

    private val db = FirebaseFirestore.getInstance()

    /** The titles of collection [name], after writing one for each of [ids]. */
    private fun section(name: String, vararg ids: Int) = db.collection(name).also { c ->
        for (i in ids) doc(name, i, "id" to i, "name" to "$name $i", "idType" to "t")
    }.get().result

    @Test
    fun reusedSectionRowsShowTheirTitleAndNewEpisodes() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        val empty = section("Empty")
        val one = section("One", 1)
        val two = section("Two", 1, 2)
        // One snapshot per home row: banners at 0, episodes at 1 and sections after that. Entries
        // 1 and 3 are empty.
        val list = arrayListOf(one, empty, one, empty, one, one, one, one, one)
        val adapter = MyGroupAdapter(home.context, list)
        // The holder is created for a section type and first bound to the empty position 3, then
        // rebound to position 2. The title and header must come back visible after the empty bind.
        val row = adapter.createViewHolder(home, adapter.getItemViewType(2))
        adapter.bindViewHolder(row, 3)
        adapter.bindViewHolder(row, 2)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.itemTitle, R.id.relative_itemTitle).map { row.itemView.findViewById<View>(it).visibility })

        // The episode holder is bound empty first; then entry 1 is replaced and the same holder is
        // rebound, so its inner list must show both new episodes.
        val episodes = adapter.createViewHolder(home, adapter.getItemViewType(1))
        adapter.bindViewHolder(episodes, 1)
        list[1] = two // the list after a refresh
        adapter.bindViewHolder(episodes, 1)
        assertEquals(View.VISIBLE, episodes.itemView.findViewById<View>(R.id.itemTitle_episode).visibility)
        assertEquals(2, episodes.itemView.findViewById<RecyclerView>(R.id.recycler_view_episode).adapter!!.itemCount)
    }

    @Test
    fun bannerAddButtonRemovesATitleThatIsInMyListWhateverTheOtherBannersHold() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("home@mail.com", "secret1")
        val myList = db.collection("MyList").document("MyList").collection(auth.currentUser!!.uid)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        val items = section("Banners", 1, 2).toObjects(ItemData::class.java)
        // MyList documents are keyed t plus the id, and only the first banner's title is in the
        // list.
        myList.document("t${items[0].id}").set(mapOf("id" to items[0].id)) // the first is in my list, the second is not
        val banners = MyImageGroupAdapter(home.context, items)
        // Both rows are bound, the second after the first, before the first row's button is used.
        val rows = items.indices.map { i -> banners.createViewHolder(home, 0).also { banners.bindViewHolder(it, i) } }
        idle()
        rows[0].itemView.click(R.id.btn_add_myList)
        idle()
        // Clicking add on the banner already in MyList removes it, even though the banner bound
        // after it is not in the list.
        assertFalse(myList.document("t${items[0].id}").get().result.exists())
        auth.signOut()
    }
}
