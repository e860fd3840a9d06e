/*
 * Robolectric tests that open the settings screen through ActivityFragment and check that its
 * switches, spinners and buttons write the "save" preferences, start the expected activities and
 * dialogs, and change how FetchUrl launches a server link. fetchUrlStarts builds a FetchUrl
 * activity for one movie with a single URL, clicks a button in the first server row and returns
 * the intent that click started. A test can therefore compare FetchUrl before and after changing a
 * setting in the same run. The third test seeds Firestore, remote config and auth before the
 * screen is opened and its buttons are clicked.
 */
package com.calretra.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.PlayerActivity
import com.calretra.R
import com.calretra.WebViewActivity
import com.calretra.idle
import com.calretra.item
import com.calretra.ui.fetchUrl.FetchUrl
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored value, so each assertion looks up the "save"
     * preferences again after the screen has written to them.
     */
    private val prefs get() = app.getSharedPreferences("save", Context.MODE_PRIVATE)

    /**
     * The "fragment" extra of 4 opens settings, as the More screen does, and idle() runs before
     * any view is read.
     */
    private fun openSettings() = Robolectric.buildActivity(ActivityFragment::class.java,
        Intent(app, ActivityFragment::class.java).putExtra("fragment", 4)).setup().also { idle() }

    /** Opens the server list of a movie with one server and presses its watch or download button. */
    private fun fetchUrlStarts(button: Int): Intent {
        // The "urls" list has one entry, so the server list has exactly one row, which is read as
        // item(0) below.
        val intent = Intent(app, FetchUrl::class.java).putExtra("id", "7").putExtra("name", "Film").putExtra("type", "m")
            .putExtra("urls", arrayListOf("https://files.example/film.mp4"))
        val a = Robolectric.buildActivity(FetchUrl::class.java, intent).setup().get().also { idle() }
        a.findViewById<RecyclerView>(R.id.recycler_view_servers).item(0).findViewById<View>(button).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees only the
        // activity its own click started.
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun switchesAndChoicesAreSavedAndFetchUrlFollowsThem() {
        // Before any setting is changed, watching opens the app's own PlayerActivity.
        assertEquals(PlayerActivity::class.java.name, fetchUrlStarts(R.id.btn_watch_server).component?.className)
        val a = openSettings().get()
        a.findViewById<View>(R.id.switchEnableViews).performClick()
        // The default of true makes this pass only if a click stored false, not if the key was
        // never written.
        assertFalse(prefs.getBoolean("switchEnableViews", true))

        // each list hides the shown (first) choice, so row 1 is the third item: "MX Player", then "ADM"
        a.findViewById<MaterialSpinner>(R.id.spinner_player).listView.performItemClick(null, 1, 1)
        a.findViewById<MaterialSpinner>(R.id.spinner_download).listView.performItemClick(null, 1, 1)
        assertTrue(prefs.getBoolean("switchMXPlayer", false))
        assertTrue(prefs.getBoolean("switchADM", false))
        // With MX Player chosen, FetchUrl addresses the watch intent to that package instead of
        // PlayerActivity, and with ADM chosen it does the same for downloads.
        assertEquals("com.mxtech.videoplayer.ad", fetchUrlStarts(R.id.btn_watch_server).`package`)
        assertEquals("com.dv.adm", fetchUrlStarts(R.id.btn_download_server).`package`)
    }

    @Test
    fun googleDriveButtonOpensWebViewAndItsLogoutClearsTheLogin() {
        val controller = openSettings()
        val button = controller.get().findViewById<TextView>(R.id.btnLoginServerGL)
        button.performClick()
        // While logged out, the button opens WebViewActivity for the Google Drive login.
        assertEquals(WebViewActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)

        val web = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val webView = web.findViewById<WebView>(R.id.web_view)
        // A finished load of the Drive page counts as a successful login, so WebViewActivity
        // finishes itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://drive.google.com/drive/my-drive")
        assertTrue(web.isFinishing)
        // Pausing and resuming lets the screen reread the stored login, so the button shows the
        // logout text.
        controller.pause().resume()
        assertEquals(" تسجيل الخروج", button.text.toString())
        button.performClick()
        // The default of true makes sure the logout wrote false rather than leaving the key
        // absent.
        assertFalse(prefs.getBoolean("isLoginGD", true))
        assertEquals(" تسجيل الدخول", button.text.toString())
    }

    @Test
    fun disclaimerContactUsRateShareAndVersion() {
        val db = FirebaseFirestore.getInstance()
        // The disclaimer dialog shows the text stored at ER/message.
        db.collection("ER").document("message").set(mapOf("message" to "إخلاء المسؤولية"))
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("url_share_pp" to "https://share.example/app"))
        // The signed-in user's email is saved alongside the contact message.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("help@mail.com", "secret1")
        val a = openSettings().get()
        // The label is a fixed prefix, a newline, then the version name.
        assertEquals("نسخة التطبيق\n1.0", a.findViewById<TextView>(R.id.text_version).text.toString())

        a.findViewById<View>(R.id.btn_disclaimer).performClick()
        idle()
        assertEquals("إخلاء المسؤولية", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_e_r).text.toString())

        a.findViewById<View>(R.id.btn_contact_us).performClick()
        val contact = ShadowDialog.getLatestDialog()
        contact.findViewById<TextInputEditText>(R.id.ed_contact_us).setText("الحلقة لا تعمل")
        contact.findViewById<View>(R.id.btn_send_contact_us).performClick()
        idle()
        // single() also fails if sending wrote anything other than exactly one ContactUs document.
        val sent = db.collection("ContactUs").get().result.documents.single()
        assertEquals("الحلقة لا تعمل" to "help@mail.com", sent["message"] to sent["email"])

        a.findViewById<View>(R.id.btn_rate_app).performClick()
        // Rating opens the store's details page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.calretra"), shadowOf(a).nextStartedActivity.data)
        a.findViewById<View>(R.id.btn_share_app).performClick()
        // Sharing goes through a chooser, so the real send intent is inside EXTRA_INTENT, and its
        // text ends with the remote-config link.
        val shared = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://share.example/app"))
    }
}
