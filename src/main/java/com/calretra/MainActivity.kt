/*
 * Runs the main screen: a bottom navigation bar switches between five fragments held in one
 * container. Each non-home fragment is added the first time its tab is picked, and after that the
 * code only hides the current fragment and shows the chosen one. onCreate adds the home fragment,
 * starts an update check whose callback offers either a store page or a direct download gated by
 * the storage permission, and shows a remote-config note if it is enabled. onStart reads an
 * incoming dynamic link and opens a details activity for it, with isDynamicLink keeping a link
 * from being handled twice. Back presses return to the home tab first and exit only on a second
 * press within two seconds.
 */
package com.calretra

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Utils.Common
import com.calretra.Utils.DownloadController
import com.calretra.Utils.UpdateHelper
import com.calretra.Utils.checkSelfPermissionCompat
import com.calretra.Utils.requestPermissionsCompat
import com.calretra.Utils.shouldShowRequestPermissionRationaleCompat
import com.calretra.Utils.showSnackbar
import com.calretra.ui.details.DetailsMovieActivity
import com.calretra.ui.details.DetailsNewTV
import com.calretra.ui.details.DetailsTVShowActivity
import com.calretra.ui.home.HomeFragment
import com.calretra.ui.more.MoreFragment
import com.calretra.ui.movies.MoviesFragment
import com.calretra.ui.search.SearchFragment
import com.calretra.ui.tvShow.TVShowFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class MainActivity : AppCompatActivity(), UpdateHelper.OnUpdateCheckListener {

     /**
      * The five screens are built once with the activity and reused; switching tabs hides and
      * shows these same instances rather than replacing them.
      */
     private val home = HomeFragment()
     private val fragmentMovies = MoviesFragment()
     private val fragmentTVShow = TVShowFragment()
     private val fragmentSearch = SearchFragment()
     private val fragmentMore = MoreFragment()
     private val fm: FragmentManager = supportFragmentManager
      /**
       * Fragment currently shown in main_container. It is set to home in onCreate before any tab
       * listener can run, which is what keeps the active!! calls in the listener from failing.
       */
      private var active: Fragment? = null
    private var downloadController: DownloadController? = null

    /**
     * Alert note text and title are filled from remote config in onCreate; onUpdateCheckListener
     * later overwrites the text and the enable flag but not the title.
     */
    private var alertNote: String? = null
    private var alertNoteTitle: String? = null
    private var isEnableAlertNote: Boolean? = null

    /**
     * Time in milliseconds of the last back press on the home tab; 0 means none yet, so the first
     * press always falls outside the two-second window.
     */
    private var backPressedTime: Long = 0
    private lateinit var backToast:Toast

    /**
     * True once a dynamic link has been acted on, or from the start when the activity is recreated
     * from saved state, so onStart does not open the same details screen again.
     */
    private var isDynamicLink: Boolean = false

    /**
     * Records whether each lazily added fragment is already in main_container, so a fragment is
     * added only once and later selections just show it. Home has a flag too, but it is added in
     * onCreate and the flag is never read.
     */
    private var isShowTV: Boolean = false
    private var isShowMore: Boolean = false
    private var isShowMovies: Boolean = false
    private var isShowSearch: Boolean = false
    private var isShowHome: Boolean = false

    /**
     * Reselecting the current tab scrolls that tab's list back to the top. The list is chosen by
     * the bar's selected item, and tabs without a list here (search, more) match no branch and do
     * nothing.
     */
    private val onNavigationItemReselectedListener = BottomNavigationView.OnNavigationItemReselectedListener {
        // Any failure, such as a list id that is not in the view tree, lands in the empty catch,
        // so a reselect never crashes the activity.
        try {
            when (findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId) {
                R.id.navigation_home -> {
                    val rvHome = findViewById<RecyclerView>(R.id.recycler_view)
                    rvHome.scrollTo(0,0)
                    rvHome.scrollToPosition(0)
                }
                R.id.navigation_movies -> {
                    val rvHome = findViewById<RecyclerView>(R.id.recycler_view_movies)
                    rvHome.scrollTo(0,0)
                    rvHome.scrollToPosition(0)
                }
                R.id.navigation_tv_show -> {
                    val rvHome = findViewById<RecyclerView>(R.id.recycler_view_tv)
                    rvHome.scrollTo(0,0)
                    rvHome.scrollToPosition(0)
                }
            }
        }catch (e:Exception){

        }
    }
    /**
     * Each branch sets the status bar colour, then hides the active fragment, shows the chosen one
     * and records it as active. Returning true lets the bar mark the item as selected; false for
     * an unknown id leaves the selection unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener  {
        when (it.itemId) {
            R.id.navigation_home -> {
                // Only the home tab uses a transparent status bar; every other tab switches it to
                // colorPrimaryDark.
                window.statusBarColor = Color.TRANSPARENT
                fm.beginTransaction().hide(active!!).show(home).commit()
                active = home
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_movies -> {

                // The two-argument getColor exists from API 23 (M); older devices use the
                // one-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark,null)
                else
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
                // On the first visit the fragment is added in one transaction, then a second
                // transaction hides the previous fragment and shows this one. Example: picking
                // Movies from Home for the first time adds fragmentMovies with tag 2 and sets
                // isShowMovies. Afterwards active is fragmentMovies, so a later visit takes the
                // else branch and only swaps visibility.
                if (!isShowMovies) {
                    fm.beginTransaction().add(R.id.main_container, fragmentMovies, "2").hide(active!!)
                        .commit()
                    isShowMovies = true
                    fm.beginTransaction().hide(active!!).show(fragmentMovies).commit()
                    active = fragmentMovies
                    return@OnNavigationItemSelectedListener true
                } else {
                    fm.beginTransaction().hide(active!!).show(fragmentMovies).commit()
                    active = fragmentMovies
                    return@OnNavigationItemSelectedListener true
                }
            }
            R.id.navigation_tv_show -> {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark,null)
                else
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
                if (!isShowTV) {
                    fm.beginTransaction().add(R.id.main_container, fragmentTVShow, "3")
                        .hide(active!!)
                        .commit()
                    isShowTV = true
                    fm.beginTransaction().hide(active!!).show(fragmentTVShow).commit()
                    active = fragmentTVShow
                    return@OnNavigationItemSelectedListener true
                } else {
                    fm.beginTransaction().hide(active!!).show(fragmentTVShow).commit()
                    active = fragmentTVShow
                    return@OnNavigationItemSelectedListener true
                }
            }

            R.id.navigation_search->{

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark,null)
                else
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
                if (!isShowSearch) {
                    fm.beginTransaction().add(R.id.main_container, fragmentSearch, "4")
                        .hide(active!!)
                        .commit()
                    isShowSearch = true
                    fm.beginTransaction().hide(active!!).show(fragmentSearch).commit()
                    active = fragmentSearch
                    return@OnNavigationItemSelectedListener true
                } else {
                    fm.beginTransaction().hide(active!!).show(fragmentSearch).commit()
                    active = fragmentSearch
                    return@OnNavigationItemSelectedListener true
                }
            }

            R.id.navigation_more->{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark,null)
                else
                    window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
                if (!isShowMore) {
                    fm.beginTransaction().add(R.id.main_container, fragmentMore, "3")
                        .hide(active!!)
                        .commit()
                    isShowMore = true
                    fm.beginTransaction().hide(active!!).show(fragmentMore).commit()
                    active = fragmentMore
                    return@OnNavigationItemSelectedListener true
                } else {
                    fm.beginTransaction().hide(active!!).show(fragmentMore).commit()
                    active = fragmentMore
                    return@OnNavigationItemSelectedListener true
                }
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // the screens are built anew below, so no fragments or tab are restored; a recreated activity already handled its link
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        isDynamicLink = savedInstanceState != null
        active = home
        // With saving off, the bar does not restore an earlier selection, so it stays on home to
        // match the freshly added home fragment and the active field.
        findViewById<BottomNavigationView>(R.id.nav_view).isSaveEnabled = false
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemReselectedListener(onNavigationItemReselectedListener)

        // Home is the only fragment added up front, under tag 1; the other tabs add theirs on
        // first selection.
        fm.beginTransaction().add(R.id.main_container, home, "1").commit()

        val updateHelper = UpdateHelper()
        // The result arrives through onUpdateCheckListener, because this activity is passed as the
        // listener.
        updateHelper.with(this).onUpdateCheck(this).check()

        // Values are read here from remote config's current state. The note dialog is shown only
        // when both strings are present and the enable flag is true.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        alertNote = remoteConfig.getString(UpdateHelper.KEY_ALERT_NOTE)
        alertNoteTitle = remoteConfig.getString(UpdateHelper.KEY_ALERT_NOTE_TITLE)
        isEnableAlertNote = remoteConfig.getBoolean(UpdateHelper.KEY_ALERT_NOTE_ENABLE)

        if (alertNote != null && alertNoteTitle != null) {
           if (isEnableAlertNote!!){
               showAlertNote()
           }
        }

        // The connectivity check only warns with a short toast; startup continues either way.
        if(!Common.isInternetAvailable(this)){
            Toast.makeText(this,resources.getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Dynamic links are checked on every start, not only on creation; isDynamicLink stops a repeat
     * navigation when the activity comes back to the foreground.
     */
    override fun onStart() {
        super.onStart()
        dynamicLinks()
    }

    /**
     * Single-button dialog built from the alertNoteTitle and alertNote fields as they stand when
     * it is called.
     */
    private fun showAlertNote() {
        val alertDialog = AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(alertNoteTitle)
                .setMessage(alertNote)
                .setPositiveButton("إغلاق",DismissDialogButtonListener)
                .create()
        alertDialog.show()
    }

    /**
     * Firebase resolves the launching intent's link asynchronously, and both listeners are bound
     * to this activity. The success listener gets null when the intent carries no dynamic link,
     * and then nothing happens.
     */
    private fun dynamicLinks(){
        FirebaseDynamicLinks
                .getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this) {
                    val deepLink: Uri?

                    if (it != null) {
                        if (!isDynamicLink) {
                            deepLink = it.link
                            Log.d("createDynamicLink", "$deepLink")

                            // The payload follows the first equals sign and must hold an id and a
                            // category joined by a plus sign. Example: a link ending in id=123+2
                            // splits into two parts, the second being 123+2, which splits again
                            // into id 123 and category 2. Without an equals sign or a plus sign in
                            // that part, the link is ignored.
                            val convertedLink = "$deepLink".split("=")
                            if (convertedLink.size < 2 || !convertedLink[1].contains("+")) return@addOnSuccessListener

                            val link = convertedLink[1].split("+")

                             val url = link[0]
                             val category = link[1]

                            // Category 1 opens the TV show details, 2 the movie details, and any
                            // other value the DetailsNewTV screen. Each passes the id under the
                            // extra key id and marks the link as handled.
                            if (category == "1") {
                                val intent = Intent(this, DetailsTVShowActivity::class.java)
                                intent.putExtra("id",url)
                                startActivity(intent)
                                isDynamicLink = true
                            } else if (category == "2") {
                                val intent = Intent(this, DetailsMovieActivity::class.java)
                                intent.putExtra("id",url)
                                startActivity(intent)
                                isDynamicLink = true
                            } else {
                                val intent = Intent(this, DetailsNewTV::class.java)
                                intent.putExtra("id",url)
                                startActivity(intent)
                                isDynamicLink = true
                            }

                        }else{
                            Log.w("createDynamicLink","is true")
                        }
                    }
                }
                .addOnFailureListener(this, DynamicLinkFailureListener)
    }

    /**
     * Called by UpdateHelper with the update details. The alert note and enable flag from the
     * callback replace the remote-config values, but the note dialog is not shown again here.
     * updateGooglePlay chooses between sending the user to the store and downloading urlApp
     * directly.
     */
    override fun onUpdateCheckListener(urlApp: String, message: String, webSite: String, urlShareApp: String, alertNote: String, isEnableAlertNote: Boolean, alertNoteTitle: String, updateGooglePlay: Boolean) {

        this.alertNote = alertNote
        this.isEnableAlertNote = isEnableAlertNote

        // The message marks line breaks with the literal text /line; for example, a/lineb becomes
        // two lines, a and b.
        val messageUpdate = message.replace("/line","\n")

        if (updateGooglePlay){
            val alertDialog = AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle("يتوفر تحديث جديد")
                .setMessage(messageUpdate)
                .setPositiveButton("التحديث", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        try {
                            // The market scheme opens the store app. If no activity handles it,
                            // startActivity throws and the web store page is opened instead.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + this@MainActivity.packageName)
                                )
                            )
                        } catch (e: Exception) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                        "https://play.google.com/store/apps/details?id="
                                                + this@MainActivity.packageName
                                    )
                                )
                            )
                        }

                    }
                })
                .setNegativeButton("إغلاق", DismissDialogButtonListener)
                .create()
            alertDialog.show()
        }else{
            // The controller is created before the dialog so that the permission flow, which may
            // finish later in onRequestPermissionsResult, can enqueue the download for this
            // urlApp.
            downloadController = DownloadController(this, urlApp)
            val alertDialog = AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle("يتوفر تحديث جديد")
                .setMessage(messageUpdate)
                .setPositiveButton("التحديث", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        // Leads to enqueueDownload either at once, if the storage permission is
                        // already held, or after the user answers the permission request.
                        checkStoragePermission()
                    }
                })
                .setNegativeButton("إغلاق", DismissDialogButtonListener)
                .create()
            alertDialog.show()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_STORAGE) {

            // A grant counts only when exactly one result came back and it is granted. An empty
            // array, which a cancelled request can produce, is treated as denied.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadController?.enqueueDownload()
            } else {
                val layout = findViewById<RelativeLayout>(R.id.container)
                layout.showSnackbar(R.string.storage_permission_denied, Snackbar.LENGTH_SHORT)
            }
        }
    }

    /**
     * Checks whether the Storage permission has been granted using
     * [.checkSelfPermissionCompat].
     * If the permission has not been granted, a request is made via
     * [.requestStoragePermission].
     * If the permission is available, the download is enqueued.
     */
    private fun checkStoragePermission() {
        if (checkSelfPermissionCompat(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestStoragePermission()
        } else {
            // downloadController is assigned in the non-store branch of onUpdateCheckListener
            // before this runs; the safe call does nothing if it is still null.
            downloadController?.enqueueDownload()
        }
    }

    /**
     * Requests the Storage permission.
     * If the permission has been denied previously, a SnackBar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private fun requestStoragePermission() {
        if (shouldShowRequestPermissionRationaleCompat(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            val layout = findViewById<RelativeLayout>(R.id.container)
            // The request waits until the user taps the snackbar action, and the indefinite
            // snackbar stays visible until then.
            layout.showSnackbar(R.string.storage_access_required, Snackbar.LENGTH_INDEFINITE,R.string.ok) {
                requestPermissionsCompat(this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSION_REQUEST_STORAGE)
            }

        } else {

            requestPermissionsCompat(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_STORAGE)
        }
    }

    /**
     * Back works in two stages: from any other tab it returns to home, and on home it exits only
     * on a second press within 2000 ms.
     */
    override fun onBackPressed() {
        @SuppressLint("WrongViewCast") val bottomNavigationView =
            findViewById<BottomNavigationView>(R.id.nav_view)

        if (bottomNavigationView.selectedItemId != R.id.navigation_home) {
            // Setting selectedItemId goes through the selected-item listener, so the home fragment
            // is shown and the status bar is reset just as a tap would do.
            findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        }else{
            // Example: a first press at 10000 ms fails 0 + 2000 > 10000, shows the toast and
            // stores 10000. A press at 11500 passes 12000 > 11500 and exits; a press at 12500
            // instead shows the toast again and restarts the window.
            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                // The toast from the earlier press is cancelled so it does not linger after the
                // activity finishes; backToast was assigned by that earlier press, which also set
                // backPressedTime.
                backToast.cancel()
                super.onBackPressed()
                return
            } else {
                try {
                    backToast = Toast.makeText(
                        baseContext,
                        "إضغط مرة أخرى للخروج",
                        Toast.LENGTH_SHORT
                    )
                    backToast.show()
                }catch (e:Exception){

                }

            }
            backPressedTime = System.currentTimeMillis()
        }
    }

    companion object {
        val TAQ = "updateDownload"
        /**
         * Request code sent with the storage permission request and matched in
         * onRequestPermissionsResult.
         */
        const val PERMISSION_REQUEST_STORAGE = 0
    }
}
