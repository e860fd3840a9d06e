/*
 * Covers the three watch lists. One document is stored per flag, with only that flag true. Each
 * list is opened in turn and must show only its own item, and removing that item must leave no
 * flag true in the stored document. A second test calls the adapter that Common registers
 * directly. It checks that removal by position changes the same item list that was passed in.
 */
package com.calretra.ui.animationsCategory

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Adapters.MyWatchedAdapter
import com.calretra.Models.Watched
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.doc
import com.calretra.idle
import com.calretra.item
import com.calretra.texts
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyWatchedFragmentTest {

    @Test
    fun eachListShowsItsFlaggedItemsAndRemoveClearsTheFlag() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("watch@mail.com", "secret1")
        val path = "MyList/MyListV2/" + auth.currentUser!!.uid
        val flags = listOf("watching_now", "would_like_watch_it", "watched_done")
        // For i = 1 the spread writes watching_now=false, would_like_watch_it=true and
        // watched_done=false, so each document belongs to exactly one list.
        for ((i, flag) in flags.withIndex()) doc(path, "t$i", "id" to i, "name" to flag, "idType" to "t", *flags.map { it to (it == flag) }.toTypedArray())

        for ((i, flag) in flags.withIndex()) {
            // The document extra is the flag's index plus one. For example, document 1 opens the
            // list that shows the watching_now item.
            val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", 8).putExtra("document", i + 1)
            val list = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get().also { idle() }
                .findViewById<RecyclerView>(R.id.recycler_view_myWatched)
            assertEquals(listOf(flag), list.texts(R.id.text_name))

            list.item(0).findViewById<View>(R.id.btn_delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            val stored = FirebaseFirestore.getInstance().collection(path).document("t$i").get().result
            // Only this list's flag was true, so all three reading false shows that removal
            // cleared it.
            assertEquals(flags.map { false }, flags.map { stored[it] })
        }
    }

    @Test
    fun removingFromTheRegisteredWatchedAdapterUpdatesItsList() {
        val items: MutableList<Any?> = arrayListOf(Watched(id = 1, name = "a"), Watched(id = 2, name = "b"))
        // The adapter and the list are registered as the same items instance, so
        // updateAdapterMyListV2(0) drops "a" from items itself.
        Common.getAdapterMyListV2(MyWatchedAdapter(RuntimeEnvironment.getApplication(), items), items)
        Common.updateAdapterMyListV2(0)
        assertEquals(listOf("b"), items.map { (it as Watched).name })
    }
}
