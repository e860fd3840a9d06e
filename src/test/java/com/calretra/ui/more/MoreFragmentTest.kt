/*
 * Opens the More tab of MainActivity and checks where each of its buttons leads. With a user
 * signed in, every button starts ActivityFragment, whose toolbar title and hosted fragment the
 * first test checks. When signed out, the list buttons show a login dialog, the account button
 * goes straight to LoginActivity, and a web-site button opens the address from remote config.
 */
package com.calretra.ui.more

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.calretra.LoginActivity
import com.calretra.MainActivity
import com.calretra.R
import com.calretra.idle
import com.calretra.ui.account.AccountFragment
import com.calretra.ui.animationsCategory.LastViewsFragment
import com.calretra.ui.animationsCategory.MyWatchedFragment
import com.calretra.ui.datesOfEoisode.DatesOfEpisodesFragment
import com.calretra.ui.downloads.DownloadsFragment
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.calretra.ui.myList.MoviesMyListFragment
import com.calretra.ui.myList.MyListFragment
import com.calretra.ui.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoreFragmentTest {
    private val auth = FirebaseAuth.getInstance()

    /**
     * Idles the main looper after launch and again after switching the bottom navigation to More,
     * before any button is looked up.
     */
    private fun openMore(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        idle()
        return main
    }

    @Test
    fun eachButtonOpensItsScreenUnderItsTitle() {
        auth.createUserWithEmailAndPassword("more@mail.com", "secret1")
        val main = openMore()
        // Each triple holds a button, the expected toolbar title and the fragment class that must
        // fill activity_fragments_container.
        val screens = listOf(
            Triple(R.id.btn_settings, "الإعدادات", SettingsFragment::class.java),
            Triple(R.id.btn_dates_ofEp, "مواعيد الحلقات", DatesOfEpisodesFragment::class.java),
            Triple(R.id.btn_downloads, "التنزيلات", DownloadsFragment::class.java),
            Triple(R.id.btn_myList, "أنمياتي المفضلة", MyListFragment::class.java),
            Triple(R.id.btn_movies_myList, "أفلامي المفضلة", MoviesMyListFragment::class.java),
            Triple(R.id.btn_watchingNow, "اشاهدها حالياً", MyWatchedFragment::class.java),
            Triple(R.id.btn_wouldLikeWatchIT, "أرغب بمشاهدتها", MyWatchedFragment::class.java),
            Triple(R.id.btn_watchedDone, "تم مشاهدتها", MyWatchedFragment::class.java),
            Triple(R.id.btn_last_views, "آخر المشاهدات", LastViewsFragment::class.java),
            Triple(R.id.btn_account, "حسابي", AccountFragment::class.java)
        )
        // Three buttons open MyWatchedFragment, so only their titles tell those screens apart.
        for ((button, title, screen) in screens) {
            main.findViewById<View>(button).performClick()
            // nextStartedActivity consumes the recorded intent, so each pass reads the one started
            // by its own click.
            val a = Robolectric.buildActivity(ActivityFragment::class.java, shadowOf(main).nextStartedActivity).setup().get()
            idle()
            assertEquals(title, a.findViewById<TextView>(R.id.titleToolbarActivityFragments).text.toString())
            // The title also serves as the failure message, naming the button whose screen was
            // wrong.
            assertTrue(title, screen.isInstance(a.supportFragmentManager.findFragmentById(R.id.activity_fragments_container)))
        }
    }

    @Test
    fun listButtonsAskForALoginWhenSignedOut() {
        auth.signOut()
        // web_site gets a default here, so the visit button has an address to open.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("web_site" to "https://anime.example"))
        val main = openMore()
        for (button in listOf(R.id.btn_myList, R.id.btn_movies_myList, R.id.btn_watchingNow, R.id.btn_wouldLikeWatchIT,
            R.id.btn_watchedDone, R.id.btn_last_views)) {
            main.findViewById<View>(button).performClick()
            // No screen may start from these buttons while signed out.
            assertNull(shadowOf(main).nextStartedActivity)
            // Each click shows a new dialog, and getLatestDialog returns the one from this button.
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("يرجى تسجيل الدخول", dialog.findViewById<TextView>(R.id.text_login_dialog).text.toString())
            dialog.findViewById<View>(R.id.btn_login_dialog).performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        main.findViewById<View>(R.id.btn_account).performClick()
        // Signed out, the account button skips the dialog and starts LoginActivity at once.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // Advances the main looper by 200 ms before the visit button is checked for visibility.
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(200))
        val visit = main.findViewById<View>(R.id.btn_visit_web_site)
        assertEquals(View.VISIBLE, visit.visibility)
        visit.performClick()
        val site = shadowOf(main).nextStartedActivity
        // The visit button opens the configured site with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://anime.example"), site.action to site.data)
    }
}
