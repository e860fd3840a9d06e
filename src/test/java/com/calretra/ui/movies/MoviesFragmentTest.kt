/*
 * Checks paging, category filters, sort orders, the year filter and the switch to the old
 * catalogue on the movies tab. putMovies() seeds 32 movies before each test. Each test then calls
 * openMoviesTab(), which writes the Keys document and opens the tab into activity.
 */
package com.calretra.ui.movies

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.MainActivity
import com.calretra.R
import com.calretra.doc
import com.calretra.idleLater
import com.calretra.openTab
import com.calretra.pick
import com.calretra.item
import com.calretra.scrollToEnd
import com.calretra.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MoviesFragmentTest {
    private lateinit var activity: MainActivity
    private val grid get() = activity.findViewById<RecyclerView>(R.id.recycler_view_movies)
    /**
     * Names are zero-padded so that text order and number order agree, e.g. Movie 09 sorts before
     * Movie 10.
     */
    private fun names(i: Iterable<Int>) = i.map { "Movie %02d".format(it) }

    @Before
    fun putMovies() {
        // Rate is i * 7 % 33, so Movie 14 gets 98 % 33 = 32, the highest possible value and held
        // by no other i. Only 10, 20 and 30 are in action, and YOP runs from 2001 to 2032.
        for (i in 1..32) doc("Movies", i, "id" to i, "name" to "Movie %02d".format(i), "idType" to "m", "YOP" to 2000 + i,
            "rate" to i * 7 % 33, "categories" to if (i % 10 == 0) listOf("action") else listOf("drama"))
        // Movie 09 is the only movie with a views count.
        doc("Views/Views/movies", 9, "id" to 9, "name" to "Movie 09", "views" to 90)
    }

    private fun openMoviesTab(newData: Boolean = true) {
        doc("Keys", "Keys", "NEW_DATA15" to newData, "thisYear" to 2030)
        activity = openTab(R.id.navigation_movies)
    }

    @Test
    fun pagesInNameOrderAndFiltersByCategory() {
        openMoviesTab()
        // The first page holds 30 titles in name order; scrolling loads the last two.
        assertEquals(names(1..30), grid.texts(R.id.tv_name_card))
        grid.scrollToEnd()
        assertEquals(names(1..32), grid.texts(R.id.tv_name_card))

        activity.pick(R.id.textCategory, R.id.tv_action)
        assertEquals(names(listOf(10, 20, 30)), grid.texts(R.id.tv_name_card))
        val notFound = activity.findViewById<TextView>(R.id.textNotFound_m)
        assertEquals(View.GONE, notFound.visibility)
        // Horror matches no seeded movie, so the not-found text shows and the grid is empty.
        activity.pick(R.id.fabCategoryMovies, R.id.tv_horror)
        assertEquals(View.VISIBLE, notFound.visibility)
        assertEquals(emptyList<String>(), grid.texts(R.id.tv_name_card))
    }

    @Test
    fun eachOrderAndAYear() {
        openMoviesTab()
        val firstByOrder = listOf(R.id.tv_most_recent, R.id.tv_oldest, R.id.tv_top_rating, R.id.tv_most_watched, R.id.tv_name_order)
            .map { activity.pick(R.id.fabOrderByMovies, it); grid.texts(R.id.tv_name_card)[0] }
        // Expected first titles: newest year 2032 (Movie 32), oldest 2001 (Movie 01), top rate
        // (Movie 14), most viewed (Movie 09) and name order (Movie 01).
        assertEquals(names(listOf(32, 1, 14, 9, 1)), firstByOrder)

        activity.findViewById<View>(R.id.fabYOPMovies).performClick()
        // The row at index 2030 - 2005 + 1 = 26 must be the year 2005, since Movie 05 is the only
        // title with YOP 2005.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_view_years).item(2030 - 2005 + 1)
            .findViewById<View>(R.id.tvYear).performClick()
        idleLater()
        assertEquals(names(listOf(5)), grid.texts(R.id.tv_name_card))
    }

    @Test
    fun keysWithoutNewDataSwitchToTheOldCatalogue() {
        doc("oldMovies", 1, "id" to 1, "name" to "Old Movie", "idType" to "m")
        // NEW_DATA15 = false makes the tab read the oldMovies collection instead of Movies.
        openMoviesTab(newData = false)
        assertEquals(listOf("Old Movie"), grid.texts(R.id.tv_name_card))
    }
}
