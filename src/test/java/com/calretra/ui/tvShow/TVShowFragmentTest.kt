/*
 * Robolectric tests of the TV-show tab. Before each test, a Keys flag and 35 TVShow documents are
 * written, and then MainActivity opens on the tab. Titles whose allowReading is false (ids 11, 22
 * and 33) never appear. The first page shows 30 titles in id order, and scrolling loads the rest.
 * The type button and the category picker filter the list. Each expected list is computed with the
 * same formulas used to seed the documents.
 */
package com.calretra.ui.tvShow

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.MainActivity
import com.calretra.R
import com.calretra.doc
import com.calretra.openTab
import com.calretra.pick
import com.calretra.scrollToEnd
import com.calretra.texts
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TVShowFragmentTest {
    private lateinit var activity: MainActivity
    private val grid get() = activity.findViewById<RecyclerView>(R.id.recycler_view_tv)
    /**
     * Names are zero-padded to two digits, matching the seeded "Anime %02d".
     */
    private fun names(i: Iterable<Int>) = i.map { "Anime %02d".format(it) }

    @Before
    fun openTvTab() {
        doc("Keys", "Keys", "NEW_DATA15" to true)
        // 11, 22 and 33 are not allowed for reading
        for (i in 1..35) doc("TVShow", i, "id" to i, "name" to "Anime %02d".format(i), "idType" to "t", "allowReading" to (i % 11 != 0),
            "animeType" to if (i % 8 == 0 || i == 33) "أوفا" else "مسلسل", "status" to if (i % 3 == 0) "مستمر" else "مكتمل",
            "rate" to i % 4 * 10 + i, "categories" to if (i % 11 == 0 || i % 5 == 0) listOf("action") else listOf("drama"))
        activity = openTab(R.id.navigation_tv_show)
    }

    @Test
    fun pagesTheReadableTitlesAndFiltersByType() {
        val readable = (1..35).filter { it % 11 != 0 }
        // There are 32 readable titles, so the first page holds 30 and scrollToEnd adds the last
        // two, 34 and 35.
        assertEquals(names(readable.take(30)), grid.texts(R.id.tv_name_card))
        grid.scrollToEnd()
        assertEquals(names(readable), grid.texts(R.id.tv_name_card))

        activity.pick(R.id.fabType, R.id.tv_ova)
        // OVA titles are the multiples of 8 plus 33, and 33 is dropped because it is unreadable.
        assertEquals(names(listOf(8, 16, 24, 32)), grid.texts(R.id.tv_name_card))
        activity.pick(R.id.fabType, R.id.tv_special)
        // No seeded title has the special type, so the not-found text is shown.
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.textNotFound_tv).visibility)
    }

    @Test
    fun ongoingGoesByRateAndACategoryKeepsOnlyReadableTitles() {
        activity.pick(R.id.fabType, R.id.tv_live)
        // Ongoing titles are the multiples of 3 except 33, sorted by rate, highest first; for
        // example, 27 rates 30+27=57 and 30 rates 20+30=50, so 27 comes before 30.
        val ongoing = (1..35).filter { it % 3 == 0 && it % 11 != 0 }.sortedByDescending { it % 4 * 10 + it }
        assertEquals(names(ongoing), grid.texts(R.id.tv_name_card))
        activity.pick(R.id.textCategory_tv, R.id.tv_action)
        // Action titles are the multiples of 5 or 11, and with 11, 22 and 33 unreadable only the
        // multiples of 5 remain. Because they are not limited to ongoing ones, choosing a category
        // does not keep the type filter.
        assertEquals(names(listOf(5, 10, 15, 20, 25, 30, 35)), grid.texts(R.id.tv_name_card))
    }
}
