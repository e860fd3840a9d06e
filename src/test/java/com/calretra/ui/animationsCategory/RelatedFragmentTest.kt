/*
 * Checks the related-parts grid. Four shows and one movie are seeded, and the screen is opened for
 * the naruto partsName with show 1 as the current item. The grid must collect matching items from
 * both TVShow and Movies and leave out the current item and the other saga. The oldest choice in
 * the menu's order dialog must then reorder the shows.
 */
package com.calretra.ui.animationsCategory

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.calretra.R
import com.calretra.doc
import com.calretra.idleLater
import com.calretra.texts
import com.calretra.ui.fragmentsActivity.ActivityFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RelatedFragmentTest {

    @Test
    fun listsTheOtherPartsByYearAndTheMenuReversesThem() {
        // Show 1 is the item the screen is opened from, so it must not be listed. Bleach has
        // another partsName and must not appear either.
        doc("TVShow", 1, "id" to 1, "name" to "Naruto", "idType" to "t", "partsName" to "naruto", "YOP" to 2002)
        doc("TVShow", 2, "id" to 2, "name" to "Boruto", "idType" to "t", "partsName" to "naruto", "YOP" to 2017)
        doc("TVShow", 4, "id" to 4, "name" to "Naruto Shippuden", "idType" to "t", "partsName" to "naruto", "YOP" to 2007)
        doc("TVShow", 5, "id" to 5, "name" to "Bleach", "idType" to "t", "partsName" to "bleach", "YOP" to 2004)
        doc("Movies", 3, "id" to 3, "name" to "Naruto the Movie", "idType" to "m", "partsName" to "naruto", "YOP" to 2004)

        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java)
            .putExtra("fragment", 7).putExtra("related", "naruto").putExtra("id", "1")
        val activity = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get()
        idleLater()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view_category_related)
        // Shows come first, newest year first (Boruto 2017, then Shippuden 2007), and the movie
        // follows.
        assertEquals(listOf("Boruto", "Naruto Shippuden", "Naruto the Movie"), grid.texts(R.id.tv_name_card))

        shadowOf(activity).clickMenuItem(R.id.item_orderBy)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_oldest).performClick()
        idleLater()
        // Oldest puts the shows in ascending order (2007, then 2017), but the movie from Movies
        // stays after them rather than moving to the front for its year 2004.
        assertEquals(listOf("Naruto Shippuden", "Boruto", "Naruto the Movie"), grid.texts(R.id.tv_name_card))
    }
}
