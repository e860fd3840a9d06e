/*
 * Runs the account screen with a signed-in user in Robolectric. The test creates a user through
 * FirebaseAuth and sets its display name before it launches ActivityFragment, because the screen
 * reads that profile when it loads. It then checks the title, name and email, tries a rename that
 * is too short and then a valid one, and logs out. Each step depends on the state the step before
 * it leaves behind.
 */
package com.calretra.ui.account

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.calretra.R
import com.calretra.idle
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    /**
     * This is the default FirebaseAuth instance, the one the screen also reads, so the user
     * created here is the user it shows.
     */
    private val auth = FirebaseAuth.getInstance()

    @Test
    fun showsTheUserSavesANewNameAndLogsOut() {
        auth.createUserWithEmailAndPassword("lina@mail.com", "secret1")
        auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Lina").build())
        // The fragment extra chooses what ActivityFragment hosts. With 3 it shows the account
        // title, name and email checked below.
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityFragment::class.java).putExtra("fragment", 3)
        val a = Robolectric.buildActivity(ActivityFragment::class.java, intent).setup().get()
        idle()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("حسابي", text(R.id.titleToolbarActivityFragments))
        assertEquals("Lina", text(R.id.tv_name))
        assertEquals("lina@mail.com", text(R.id.tv_email))

        a.findViewById<View>(R.id.btn_change_name).performClick()
        val edName = a.findViewById<EditText>(R.id.ed_name_change)
        // "Li" is rejected. The field gets an error and the stored display name stays Lina, so
        // validation runs before any profile update.
        edName.setText("Li")
        a.findViewById<View>(R.id.btn_confirm_change_name).performClick()
        idle()
        assertEquals("الاسم غير صالح", edName.error)
        assertEquals("Lina", auth.currentUser?.displayName)
        edName.setText("Lina Samir")
        a.findViewById<View>(R.id.btn_confirm_change_name).performClick()
        idle()
        assertEquals("Lina Samir", auth.currentUser?.displayName)
        assertEquals("Lina Samir", text(R.id.tv_name))
        // A rename that is accepted also hides the rename panel.
        assertEquals(View.GONE, a.findViewById<View>(R.id.RlChangeName).visibility)

        // Logout clears the signed-in user and also finishes the activity.
        a.findViewById<View>(R.id.btn_logOut).performClick()
        assertNull(auth.currentUser)
        assertTrue(a.isFinishing)
    }
}
