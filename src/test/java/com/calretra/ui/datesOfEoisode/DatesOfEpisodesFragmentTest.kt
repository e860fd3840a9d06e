/*
 * Checks the weekly episode schedule. Titles are written to one collection per day under DOE/weeks
 * and the schedule screen is opened. Each day row must show its Arabic day title above its own
 * titles, and rows with no titles must hide their title. Rows run Saturday at position 0 through
 * the seven days, which the index-based lookups depend on. The last test binds one view holder
 * twice to check that an empty day's hidden title does not carry over.
 */
package com.calretra.ui.datesOfEoisode

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.R
import com.calretra.doc
import com.calretra.idleLater
import com.calretra.item
import com.calretra.texts
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatesOfEpisodesFragmentTest {

    @Test
    fun showsEachDaysTitlesUnderItsDay() {
        doc("DOE/weeks/saturday", 1, "id" to 1, "name" to "Naruto", "v2" to true)
        doc("DOE/weeks/saturday", 2, "id" to 2, "name" to "One Piece")
        doc("DOE/weeks/monday", 3, "id" to 3, "name" to "Bleach")
        doc("DOE/weeks/friday", 4, "id" to 4, "name" to "Dr. Stone")

        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", 1)
        val activity = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get()
        idleLater()
        val week = activity.findViewById<RecyclerView>(R.id.recycler_view_DOE)
        // Rows 0 to 6 are the seven days. Only rows with a visible title enter the map, so the
        // four empty days drop out and three entries remain.
        val days = (0..6).map { week.item(it) }.filter { it.findViewById<View>(R.id.itemTitle).visibility == View.VISIBLE }
            .associate { it.findViewById<TextView>(R.id.itemTitle).text.toString() to it.findViewById<RecyclerView>(R.id.recycler_view_list).texts(R.id.tv_name_card_home) }
        // Saturday keeps its write order, Naruto then One Piece, and the v2 field does not keep
        // Naruto off the list.
        assertEquals(mapOf("السبت" to listOf("Naruto", "One Piece"), "الإثنين" to listOf("Bleach"), "الجمعة" to listOf("Dr. Stone")), days)
    }

    @Test
    fun showsLaterDaysWhenTheFirstThreeAreEmpty() {
        val weeks = FirebaseFirestore.getInstance().collection("DOE/weeks")
        for (day in listOf("saturday/1", "saturday/2", "monday/3")) weeks.document(day).delete() // what the test above writes
        doc("DOE/weeks/tuesday", 5, "id" to 5, "name" to "Frieren")

        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", 1)
        val activity = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get()
        idleLater()
        // Saturday, Sunday and Monday are empty here, yet tv_soon must stay hidden because a later
        // day, Tuesday, still has a title.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_soon).visibility)
        // Index 3 is Tuesday, counting Saturday as 0.
        val tuesday = activity.findViewById<RecyclerView>(R.id.recycler_view_DOE).item(3)
        assertEquals("الثلاثاء", tuesday.findViewById<TextView>(R.id.itemTitle).text.toString())
        assertEquals(listOf("Frieren"), tuesday.findViewById<RecyclerView>(R.id.recycler_view_list).texts(R.id.tv_name_card_home))
        // Tuesday's entry is removed at the end so it cannot appear in the other tests.
        weeks.document("tuesday/5").delete()
    }

    @Test
    fun dayTitleShowsWhenARowOfAnEmptyDayIsReusedForADayWithTitles() {
        doc("DOE/weeks/saturday", 1, "id" to 1, "name" to "Naruto", "v2" to true)
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", 1)
        val week = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.recycler_view_DOE)
        idleLater()
        val adapter = week.adapter!!
        // One holder is bound to Sunday first, which leaves its title hidden, and then to
        // Saturday, whose title must become visible again.
        val row = adapter.createViewHolder(week, 0)
        adapter.bindViewHolder(row, 1) // Sunday has no titles
        adapter.bindViewHolder(row, 0)
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.itemTitle).visibility)
    }
}
