/*
 * Checks the recently viewed list. Two view records are written under the new user's uid and the
 * screen is opened. The list must show them newest first by their time field. Then one record is
 * deleted through its confirmation dialog, and the test checks both the list and Firestore.
 */
package com.calretra.ui.animationsCategory

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calretra.R
import com.calretra.doc
import com.calretra.idle
import com.calretra.item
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
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LastViewsFragmentTest {

    @Test
    fun showsTheUsersLastViewsNewestFirstAndRemovesOne() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("views@mail.com", "secret1")
        // The records sit in a collection for each user, so the path needs the uid of the user
        // just created.
        val path = "MyList/LastViews/" + auth.currentUser!!.uid
        // Older is written first but has time 1000 ms and Newer has 2000 ms, so the order comes
        // from time and not from write order.
        doc(path, "t1", "id" to 1, "name" to "Older", "idType" to "t", "episode" to "الحلقة 3", "time" to Date(1000))
        doc(path, "m2", "id" to 2, "name" to "Newer", "idType" to "m", "time" to Date(2000))

        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", 11)
        val list = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get().also { idle() }
            .findViewById<RecyclerView>(R.id.recycler_view_views)
        assertEquals(listOf("Newer", "Older"), list.texts(R.id.text_name_last_views))

        list.item(0).findViewById<View>(R.id.btn_delete_last_views).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Older"), list.texts(R.id.text_name_last_views))
        // The Firestore document is removed, not just its row.
        assertFalse(FirebaseFirestore.getInstance().collection(path).document("m2").get().result.exists())
    }
}
