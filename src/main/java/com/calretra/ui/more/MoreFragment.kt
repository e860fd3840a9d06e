/*
 * Shows the "more" menu: every button gets the same asset font and, when tapped, opens
 * ActivityFragment with an integer "fragment" extra that picks the screen (some also pass a
 * "document" extra), or opens LoginActivity. Buttons that need an account check FirebaseAuth's
 * current user first and fall back to a login dialog built by showDialogLogin. The website URL is
 * state shared by several methods: onStart reads it from Remote Config, onUpdateCheckListener can
 * overwrite it, and the website button's click handler and a delayed visibility check in
 * onCreateView both read it.
 */
package com.calretra.ui.more

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.calretra.LoginActivity
import com.calretra.R
import com.calretra.Utils.UpdateHelper
import com.calretra.ui.fragmentsActivity.ActivityFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jaeger.library.StatusBarUtil

/**
 * Implements UpdateHelper's update-check callback, but only its webSite argument is kept.
 */
class MoreFragment : Fragment(), UpdateHelper.OnUpdateCheckListener {
    private val db = FirebaseFirestore.getInstance()!!
    private lateinit var auth: FirebaseAuth
    private lateinit var fm: FragmentManager
    /**
     * Three states matter to the click handler: null (not loaded yet), the literal text "null" (a
     * short toast instead of a browser), and anything else, which is opened as a link.
     */
    private var webSiteUrl: String? = null
    /**
     * lateinit because it is assigned in onCreateView but read later by the click listener and the
     * posted visibility check.
     */
    private lateinit var btnVisitWebSite : Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_more, container, false)
        val layoutBn = v.findViewById<FrameLayout>(R.id.layout_more)
        val btnLastWatching = v.findViewById<Button>(R.id.btn_last_views)
        val btnMyList = v.findViewById<Button>(R.id.btn_myList)
        val btnAccount = v.findViewById<Button>(R.id.btn_account)
        val btnDatesOfEp = v.findViewById<Button>(R.id.btn_dates_ofEp)
        val btnSettings = v.findViewById<Button>(R.id.btn_settings)
        btnVisitWebSite = v.findViewById(R.id.btn_visit_web_site)
        val mToolbar = v.findViewById<Toolbar>(R.id.mToolbar_more)
        val toolbarTitle = v.findViewById<TextView>(R.id.toolbar_title_more)
        val tvOther = v.findViewById<TextView>(R.id.tv_other)
        val tvMyList = v.findViewById<TextView>(R.id.tv_MyList)
        val btyWatchingNow = v.findViewById<Button>(R.id.btn_watchingNow)
        val btnWouldLikeWatchIT = v.findViewById<Button>(R.id.btn_wouldLikeWatchIT)
        val btnWatchedDone = v.findViewById<Button>(R.id.btn_watchedDone)
        val btnDownloads = v.findViewById<Button>(R.id.btn_downloads)
        val btnMoviesMyList = v.findViewById<Button>(R.id.btn_movies_myList)
        // Makes the status bar translucent over layoutBn, then the branch below sets its colour.
        StatusBarUtil.setTranslucentForImageViewInFragment(requireActivity(), 0, layoutBn)
        // On API 23+ the two-argument getColor resolves against a theme, here null; older releases
        // only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity?.window?.statusBarColor = resources.getColor(R.color.colorPrimaryDark, null)

        } else {

            activity?.window?.statusBarColor = resources.getColor(R.color.colorPrimaryDark)

        }
        val face = Typeface.createFromAsset(requireContext().assets, "fonts/font1.ttf")
        toolbarTitle.typeface = face
        // The toolbar's own title is turned off, so the visible title comes from toolbarTitle with
        // the custom font.
        if (mToolbar != null) {
            (requireActivity() as AppCompatActivity).setSupportActionBar(mToolbar)
            mToolbar.title = "المزيد"
            (requireActivity() as AppCompatActivity).supportActionBar
                ?.setDisplayShowTitleEnabled(false)
        }

        auth = FirebaseAuth.getInstance()
        btnAccount!!.typeface = face
        btnLastWatching!!.typeface = face
        btnMyList!!.typeface = face
        btnDatesOfEp!!.typeface = face
        btnVisitWebSite.typeface = face
        btnSettings!!.typeface = face
        tvOther.typeface = face
        tvMyList.typeface = face
        btnMoviesMyList.typeface = face
        btnWatchedDone.typeface = face
        btyWatchingNow.typeface = face
        btnWouldLikeWatchIT.typeface = face
        btnDownloads.typeface = face
        fm = requireActivity().supportFragmentManager
        // Settings and the release-dates button below do not check login, so they open for
        // signed-out users too.
        btnSettings!!.setOnClickListener {
            val i = Intent(requireActivity(), ActivityFragment::class.java)
            i.putExtra("fragment", 4)
            startActivity(i)
        }
        btnDatesOfEp.setOnClickListener {
            val i = Intent(requireActivity(), ActivityFragment::class.java)
            i.putExtra("fragment", 1)
            startActivity(i)
        }
        // Signed-out users get the login dialog instead of the list screen; the same check guards
        // every button up to btnLastWatching.
        btnMyList!!.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 2)
                startActivity(i)
            }
        }
        btnMoviesMyList.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 10)
                startActivity(i)
            }
        }
        // This button and the next two all use fragment 8 and differ only by the "document" value
        // 1, 2 or 3.
        btyWatchingNow.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 8)
                i.putExtra("document", 1)
                startActivity(i)
            }
        }
        btnWouldLikeWatchIT.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 8)
                i.putExtra("document", 2)
                startActivity(i)
            }
        }
        btnWatchedDone.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 8)
                i.putExtra("document", 3)
                startActivity(i)
            }
        }
        btnLastWatching.setOnClickListener {
            if (auth.currentUser == null) {
                showDialogLogin(face)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 11)
                startActivity(i)
            }
        }
        // Unlike the other guarded buttons, a signed-out tap here goes straight to LoginActivity
        // without the dialog.
        btnAccount.setOnClickListener {
            if (auth.currentUser == null) {
                val i = Intent(requireActivity(), LoginActivity::class.java)
                startActivity(i)
            } else {
                val i = Intent(requireActivity(), ActivityFragment::class.java)
                i.putExtra("fragment", 3)
                startActivity(i)
            }
        }
        btnDownloads.setOnClickListener {
            val i = Intent(requireActivity(), ActivityFragment::class.java)
            i.putExtra("fragment", 9)
            startActivity(i)
        }
        // Example: webSiteUrl == null gives the "try later" toast, "null" gives the "soon" toast,
        // and a real address opens an ACTION_VIEW intent for the browser.
        btnVisitWebSite.setOnClickListener {
            if (webSiteUrl != null) {
                if (webSiteUrl != "null") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webSiteUrl)))
                }else{
                    Toast.makeText(requireActivity(), "قريباً", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(requireActivity(), "حاول في وقت لاحق", Toast.LENGTH_SHORT).show()
            }
        }

        // Show the website button once a usable URL has been loaded
        Handler().postDelayed({
            // Any exception here is swallowed, so a failure only leaves the button in its
            // layout-defined visibility.
            try {
                if (webSiteUrl != null) {
                    if (webSiteUrl != "null") {
                        btnVisitWebSite.visibility = View.VISIBLE
                    }
                }
            }catch (e: Exception){

            }
        }, 100)
        return v
    }

    /**
     * Runs on every start, so it replaces any URL that onUpdateCheckListener stored earlier with
     * Remote Config's current value.
     */
    override fun onStart() {
        super.onStart()
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Reads the value Remote Config holds locally; this call does not start a fetch.
        webSiteUrl = firebaseRemoteConfig.getString(UpdateHelper.KEY_WEB_SITE)
    }

    /**
     * Builds a custom-view login prompt; face is passed in so the dialog text matches the
     * fragment's font.
     */
    private fun showDialogLogin(face: Typeface) {
        val builder = AlertDialog.Builder(
            requireActivity()
        )
        val layoutInflater = LayoutInflater.from(requireContext())
        // Inflated with a null parent because AlertDialog supplies its own container once setView
        // is applied.
        val dialogView = layoutInflater.inflate(R.layout.login_alert_dialog, null)
        val textLogin = dialogView.findViewById<TextView>(R.id.text_login_dialog)
        val btnLoginDialog = dialogView.findViewById<Button>(R.id.btn_login_dialog)
        textLogin.text = "يرجى تسجيل الدخول"
        textLogin.typeface = face
        btnLoginDialog.typeface = face
        builder.setView(dialogView)
        val alertDialog = builder.create()
        val window = alertDialog.window
        // A transparent window background lets the shape drawn by the custom layout show instead
        // of the default dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        // The listener is attached after show(); the dialog is dismissed before LoginActivity
        // starts so it is not left open on return.
        btnLoginDialog.setOnClickListener {
            alertDialog.dismiss()
            val i = Intent(requireActivity(), LoginActivity::class.java)
            startActivity(i)
        }
    }

    override fun onUpdateCheckListener(
        urlApp: String,
        message: String,
        webSite: String,
        urlShareApp: String,
        alertNote: String,
        isEnableAlertNote: Boolean,
        alertNoteTitle: String,
        updateGooglePlay: Boolean
    ) {
        // Every argument except webSite is ignored; the stored URL is replaced again at the next
        // onStart.
        webSiteUrl = webSite
    }
}
