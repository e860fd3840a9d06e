/*
 * Shows the servers a title can be played from and starts playing or downloading the one the user
 * taps, after recording the visit in Firestore. onCreate copies the title's details from the
 * intent extras into fields, drops URLs whose host is on the stopped list, and hands the rest with
 * their quality labels to ServersAdapter, whose two callbacks lead to watch and download. Both
 * pass through canOpen, which holds back Google Drive URLs until the Drive login flag is saved in
 * the "save" preferences. Preference switches send a URL to an outside app, or else to
 * PlayerActivity or to OfflineService plus the view model's insertDownload.
 */
package com.calretra.ui.fetchUrl

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.calretra.Models.ItemDataDownload
import com.calretra.Models.LastViews
import com.calretra.Models.Views
import com.calretra.PlayerActivity
import com.calretra.R
import com.calretra.Utils.Common
import com.calretra.WebViewActivity
import com.calretra.services.OfflineService
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Collections
import java.util.Date

class FetchUrl : AppCompatActivity() {

    val TAG = "fetchUrl"
    lateinit var mInterstitialAd: InterstitialAd
    /**
     * Built by FirestoreInitializer on first access only; with exists true and no signed-in user,
     * onCreate never touches it.
     */
    internal val db: FirebaseFirestore by lazy(FirestoreInitializer)
    internal val auth: FirebaseAuth by lazy(FirebaseAuthInitializer)

    private lateinit var model: FetchUrlViewModel
    /**
     * Lazy because an activity cannot read preferences while its fields are initialised; the first
     * read comes later, from canOpen or a switch check.
     */
    private val prefs by lazy { getSharedPreferences("save", Context.MODE_PRIVATE) }
    /**
     * These fields are filled from the intent in onCreate; the defaults here ("m" for type, true
     * for v2) match the ones used there when an extra is missing.
     */
    private var name = ""
    private var episode = ""
    private var type = "m"
    private var id = ""
    private var idEpisode = 0
    private var image = ""
    private var position = 0
    private var v2 = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fetch_url)
        model = ViewModelProvider(this).get(FetchUrlViewModel::class.java)

        name = intent.getStringExtra("name") ?: ""
        episode = intent.getStringExtra("episode") ?: ""
        type = intent.getStringExtra("type") ?: "m"
        id = intent.getStringExtra("id") ?: ""
        idEpisode = intent.getIntExtra("idEpisode", 0)
        image = intent.getStringExtra("image") ?: ""
        position = intent.getIntExtra("position", 0)
        v2 = intent.getBooleanExtra("v2", true)
        // A missing "urls" extra gives an empty list and so no servers; a missing "quality" stays
        // null and every server gets an empty label.
        @Suppress("UNCHECKED_CAST")
        val urls = intent.getSerializableExtra("urls") as? ArrayList<String> ?: arrayListOf()
        @Suppress("UNCHECKED_CAST")
        val quality = intent.getSerializableExtra("quality") as? ArrayList<String>

        // Labels follow the original index, so dropping a URL keeps the rest paired: with urls [a,
        // b, c] and b stopped, the list is (a, q0), (c, q2); a shorter quality list leaves "" for
        // the rest.
        val servers = ArrayList<Pair<String, String>>()
        urls.forEachIndexed { i, url ->
            if (!isStopped(url)) servers.add(Pair(url, quality?.getOrNull(i) ?: ""))
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_servers)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ServersAdapter(servers, { watch(it) }, { download(it) })

        // Posted rather than run directly, so ad loading starts after onCreate returns, on a later
        // turn of the main looper.
        Handler(Looper.getMainLooper()).post(LoadInterstitialAdRunnable(this))

        // Counters are written only when the caller passes exists as false; any type other than
        // "m" goes to the TV counter.
        if (!intent.getBooleanExtra("exists", true)) {
            if (type == "m") saveViewMovie() else saveViewTV()
        }
        saveLastView()
    }

    private fun saveViewTV() {
        db.collection("Views").document("Views").collection("tv").document(id).get()
            .addOnSuccessListener(SaveTVViewListener(this, id, name, image, v2))
    }

    private fun saveViewMovie() {
        val ref = db.collection("Views").document("Views").collection("movies").document(id)
        // Read, then write: an existing document gets views + 1 (41 becomes 42), a missing one is
        // created with a count of 1.
        ref.get().addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                val views = snapshot["views"].toString().toLong() + 1
                ref.update("views", views).addOnCompleteListener(LogSaveViewListener)
            } else {
                ref.set(Views(id.toInt(), name, image, "m", 1, v2))
                    .addOnCompleteListener(LogSaveViewListener)
            }
        }
    }

    private fun saveLastView() {
        val user = auth.currentUser ?: return
        // A non-numeric id is stored as null here.
        val lastView = LastViews(id.toIntOrNull(), image, name, type, Date(), episode, v2)
        // The key joins type and id, e.g. "m42", so watching the same title again overwrites its
        // entry with the new date and episode.
        db.collection("MyList").document("LastViews").collection(user.uid)
            .document(type + id).set(lastView)
    }

    private fun isStopped(url: String): Boolean {
        // A URL without a host is never treated as stopped and stays listed.
        val host = Uri.parse(url).host ?: return false
        // A host matches exactly or as a subdomain: with "example.com" stopped, "cdn.example.com"
        // is dropped but "myexample.com" is kept, since the suffix needs the dot.
        return listOf(
            Common.serverStopped, Common.serverStopped2, Common.serverStopped3,
            Common.serverStopped4, Common.serverStopped5
        ).any { host == it || host.endsWith(".$it") }
    }

    private fun isGoogleDrive(url: String) = Uri.parse(url).host == WebViewActivity.DRIVE_HOST

    // a Google Drive server needs the Drive login (made in Settings through WebViewActivity)
    private fun canOpen(url: String): Boolean {
        if (isGoogleDrive(url) && !prefs.getBoolean("isLoginGD", false)) {
            showDialogGD()
            return false
        }
        return true
    }

    private fun watch(url: String) {
        if (!canOpen(url)) return
        if (prefs.getBoolean("switchMXPlayer", false)) {
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            openOtherApp(intent.setPackage("com.mxtech.videoplayer.ad"), "MX Player")
        } else {
            // Only Drive URLs carry their WebView cookies; other URLs, and Drive URLs with no
            // stored cookie, pass the text "null".
            val cookie = if (isGoogleDrive(url)) CookieManager.getInstance().getCookie(url) ?: "null" else "null"
            val intent = Intent(this, PlayerActivity::class.java)
            intent.putExtra("url", url)
            // Joined by "+"; PlayerActivityTest shows "Show+Ep 1" displayed as two lines.
            intent.putExtra("name", "$name+$episode")
            intent.putExtra("cookie", cookie)
            startActivity(intent)
        }
    }

    private fun download(url: String) {
        if (!canOpen(url)) return
        if (prefs.getBoolean("switchADM", false)) {
            openOtherApp(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage("com.dv.adm"), "ADM")
            return
        }
        // the id that the "downloaded" checkers of the details screens and episode lists look for
        val downloadId = if (type == "m") id else "$id+$idEpisode+$position"
        val uri = Uri.parse(url)
        // Title 42 gives "42" as a movie, and "42+3+5" for idEpisode 3 at position 5. The request
        // is progressive, with no stream keys, cache key or data.
        val request = DownloadRequest(downloadId, DownloadRequest.TYPE_PROGRESSIVE, uri, Collections.emptyList(), null, null)
        // The last argument starts OfflineService as a normal service, not a foreground one.
        DownloadService.sendAddDownload(this, OfflineService::class.java, request, false)
        // A movie keeps its plain name and 1; an episode gets "name+episode" and 0.
        val item = if (type == "m") {
            ItemDataDownload(downloadId, name, uri.toString(), idEpisode, image, 1)
        } else {
            ItemDataDownload(downloadId, "$name+$episode", uri.toString(), idEpisode, image, 0)
        }
        model.insertDownload(item)
        MaterialDialog(this).show {
            title(text = "التحميل")
            message(text = "بدأ التحميل، يمكنك متابعته من قائمة التحميلات")
            positiveButton(text = "حسناً", click = NoOpDialogCallback)
        }
    }

    private fun openOtherApp(intent: Intent, appName: String) {
        // A missing MX Player or ADM package ends in a dialog naming that app instead of a crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            MaterialDialog(this).show {
                title(text = appName)
                message(text = "$appName غير مثبت على جهازك")
                positiveButton(text = "تم", click = NoOpDialogCallback)
            }
        }
    }

    fun showDialogGD() {
        AlertDialog.Builder(this, R.style.MyDialogTheme)
            .setTitle("Google Drive")
            .setMessage("هذا السيرفر يحتاج إلى تسجيل الدخول إلى Google Drive من الإعدادات")
            .setPositiveButton("حسناً", DismissDialogButtonListener)
            .create()
            .show()
    }
}
