/*
 * Starts MainActivity under Robolectric with Firestore documents and Remote Config defaults seeded
 * per test, then checks the bottom navigation, Back handling, the update prompt, the alert note,
 * and shared links that open details screens. Dialogs and visible text are read through the texts
 * helpers, and started activities through the shadow activity. The start helper idles the looper
 * after setup, so Firestore and Remote Config listeners have run before the checks, and it returns
 * the controller for later lifecycle steps.
 */
package com.calretra

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.calretra.ui.home.HomeFragment
import com.calretra.ui.more.MoreFragment
import com.calretra.ui.movies.MoviesFragment
import com.calretra.ui.search.SearchFragment
import com.calretra.ui.tvShow.TVShowFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects the non-blank text of every visible TextView below v, depth first; a hidden parent
     * hides its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(d: Dialog) = texts(d.window!!.decorView)

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /**
     * Remote values come only from these defaults; before each test they are set to an empty map.
     */
    private fun config(vararg values: Pair<String, Any>) = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(*values))

    /**
     * An update to 1.1 whose message uses "/line" as a line break; the prompt shows it as "نسخة
     * جديدة\nإصلاحات".
     */
    private val update = arrayOf("is_update" to true, "version" to "1.1", "update_message" to "نسخة جديدة/lineإصلاحات",
        "update_url" to "https://files.example/app.apk")

    @Before
    fun noRemoteValues() {
        config()
    }

    @Test
    fun startsOnHomeAndTabsSwitchScreens() {
        val db = FirebaseFirestore.getInstance()
        // Home reads Keys/Keys on start; 30 movies give the Movies list more items than fit in its
        // 600 px layout.
        db.collection("Keys").document("Keys").set(mapOf("NEW_DATA15" to true))
        for (i in 1..30) db.collection("Movies").document("m$i").set(mapOf("id" to i, "name" to "Movie %02d".format(i)))
        val activity = start().get()
        println("First screen: " + texts(activity.window.decorView))

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val fm = activity.supportFragmentManager
        fun shown() = fm.fragments.filter { it.isVisible }.map { it.javaClass }
        assertEquals(listOf(HomeFragment::class.java), shown())
        // The tour ends on Movies again, so the reselect check below starts with Movies already
        // selected.
        for ((tab, screen) in listOf(R.id.navigation_movies to MoviesFragment::class.java, R.id.navigation_tv_show to
                TVShowFragment::class.java, R.id.navigation_search to SearchFragment::class.java,
                R.id.navigation_more to MoreFragment::class.java, R.id.navigation_movies to MoviesFragment::class.java)) {
            nav.selectedItemId = tab
            idle()
            assertEquals(listOf(screen), shown())
        }

        // reselecting Movies scrolls its list back to the top
        val rv = activity.findViewById<RecyclerView>(R.id.recycler_view_movies)
        // Lays the list out 480 x 600 px so findFirstVisibleItemPosition reports real positions.
        fun first(): Int {
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 480, 600)
            return (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
        rv.scrollToPosition(29)
        assertTrue(first() > 0)
        nav.selectedItemId = R.id.navigation_movies
        assertEquals(0, first())

        // Back from another tab returns to Home first instead of leaving the app.
        activity.onBackPressed()
        idle()
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        assertEquals(listOf(HomeFragment::class.java), shown())
        activity.onBackPressed() // a toast on Home, a second Back exits
        assertTrue(!activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updatePromptDownloadsOrOpensStoreAndAlertNoteShows() {
        config(*update, "is_enable_alert_note" to true, "alert_note_title" to "تنبيه", "alert_note" to "صيانة الخوادم")
        // With the storage permission granted, the positive button downloads at once without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        start()
        // The update prompt is shown before the alert note, so the last two dialogs come in that
        // order.
        val (prompt, note) = ShadowDialog.getShownDialogs().takeLast(2)
        assertTrue(texts(prompt).contains("نسخة جديدة\nإصلاحات"))
        assertTrue(texts(note).containsAll(listOf("تنبيه", "صيانة الخوادم")))
        (prompt as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse("https://files.example/app.apk"), shadowOf(downloads.getRequest(0)).uri)

        // With update_google_play set, the same button opens the store page for the package
        // instead of downloading.
        config(*update, "update_google_play" to true)
        val store = start().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Uri.parse("market://details?id=com.calretra"), shadowOf(store).nextStartedActivity.data)
    }

    @Test
    fun sharedLinkOpensItsDetailsScreen() {
        // The number after "+" picks the screen: 1 a TV show, 2 a movie, 3 DetailsNewTV; the part
        // before it, 42, becomes the id extra.
        for ((cat, screen) in listOf("1" to DetailsTVShowActivity::class.java, "2" to DetailsMovieActivity::class.java,
                "3" to DetailsNewTV::class.java)) {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/?id=42+$cat"), app, MainActivity::class.java)
            val opened = shadowOf(start(link).get()).nextStartedActivity
            assertEquals(screen.name, opened.component?.className)
            assertEquals("42", opened.getStringExtra("id"))
        }
    }

    // Rules the update prompt and the links rest on.

    @Test
    fun updatePromptOnlyForAnotherVersionAndAsksForStorage() {
        // A remote version of 1.0, or is_update false with 1.1, brings no prompt; the alert note
        // is off, so no dialog appears at all.
        config("is_update" to true, "version" to "1.0", "is_enable_alert_note" to false, "alert_note" to "x")
        start()
        assertEquals(null, ShadowDialog.getLatestDialog())
        config("is_update" to false, "version" to "1.1")
        start()
        assertEquals(null, ShadowDialog.getLatestDialog())

        config(*update)
        val activity = start().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // Refusing the permission shows the storage_permission_denied text and queues no download.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.storage_permission_denied)))
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun sharedLinkOpensOnceAndPlainStartOpensNothing() {
        assertEquals(null, shadowOf(start().get()).nextStartedActivity)
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/?id=7+2"), app, MainActivity::class.java))
        // Reading nextStartedActivity takes it off the shadow's queue, so a later null means the
        // link was not opened again after the restart.
        shadowOf(controller.get()).nextStartedActivity
        controller.pause().stop().restart().start().resume()
        idle()
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun linkWithoutIdAndCategoryOpensNothing() {
        // A link with no id, or an id without "+category", starts nothing.
        for (link in listOf("https://www.example.com/share", "https://www.example.com/?id=42")) {
            val opened = shadowOf(start(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)).get()).nextStartedActivity
            assertEquals(null, opened)
        }
    }

    @Test
    fun recreatedScreenShowsOnlyHomeAndDoesNotReopenTheLink() {
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/?id=7+2"), app, MainActivity::class.java))
        shadowOf(controller.get()).nextStartedActivity
        controller.get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_movies
        idle()
        // After recreate the screen is back on Home with the Home tab selected, though Movies was
        // selected before, and the link in the intent is not followed a second time.
        val a = controller.recreate().get().also { idle() }
        fun shown() = a.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass }
        val nav = a.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf(HomeFragment::class.java), shown())
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        nav.selectedItemId = R.id.navigation_movies
        idle()
        assertEquals(listOf(MoviesFragment::class.java), shown())
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun versionNameWithLetterDashIsStrippedBeforeComparing() {
        // An installed "1.1b-" counts as 1.1 once its letter and dash are stripped, so a remote
        // 1.1 brings no prompt.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1b-"
        config(*update)
        start()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
