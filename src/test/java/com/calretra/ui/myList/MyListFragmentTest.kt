/*
 * Checks the anime and movie favourites screens, both of which read the signed-in user's documents
 * under MyList/MyList. open() launches ActivityFragment with a fragment number and returns the
 * list view that fragment fills.
 */
package com.calretra.ui.myList

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calretra.R
import com.calretra.doc
import com.calretra.idle
import com.calretra.item
import com.calretra.scrollToEnd
import com.calretra.texts
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyListFragmentTest {

    private fun open(fragment: Int, list: Int): RecyclerView {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", fragment)
        return Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get().also { idle() }.findViewById(list)
    }

    @Test
    fun animeAndMoviesListsShowPageAndRemove() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("list@mail.com", "secret1")
        val path = "MyList/MyList/" + auth.currentUser!!.uid
        // Shows t10 to t21 and movie m5 share one collection, yet each screen lists only its own
        // kind.
        for (i in 10..21) doc(path, "t$i", "id" to i, "name" to "Anime $i", "idType" to "t", "v2" to true)
        doc(path, "m5", "id" to 5, "name" to "Movie 5", "idType" to "m")

        val anime = open(2, R.id.recycler_view_my_list)
        // Fragment 2 shows a first page of 10 shows, and scrolling loads Anime 20 and 21.
        assertEquals((10..19).map { "Anime $it" }, anime.texts(R.id.text_name))
        anime.scrollToEnd()
        assertEquals((10..21).map { "Anime $it" }, anime.texts(R.id.text_name))

        // Fragment 10 lists only Movie 5 out of the shared collection.
        val movies = open(10, R.id.recycler_view_movies_my_list)
        assertEquals(listOf("Movie 5"), movies.texts(R.id.text_name))
        // Delete asks for confirmation, and the positive button removes both the row and the
        // Firestore document.
        movies.item(0).findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), movies.texts(R.id.text_name))
        assertFalse(FirebaseFirestore.getInstance().collection(path).document("m5").get().result.exists())
    }
}
