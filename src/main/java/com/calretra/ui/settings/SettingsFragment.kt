/*
 * Builds a settings screen whose switches and two choice spinners read and write boolean flags in
 * the private "save" preferences file. Its buttons open store pages, a share chooser, a privacy
 * page, a disclaimer dialog filled from Firestore, and a web login screen. onCreateView loads each
 * stored flag into its widget before attaching listeners, so the screen opens in the saved state
 * and later taps write back to the file. The isLoginGD flag lives both in preferences and in a
 * field, and onResume reloads it so the login button follows the stored value. onStart and
 * onUpdateCheckListener both write urlShareApp, which the share button reads when tapped.
 */
package com.calretra.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.calretra.LoginActivity
import com.calretra.Models.ContactUs
import com.calretra.R
import com.calretra.Utils.UpdateHelper
import com.calretra.WebViewActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jaredrummler.materialspinner.MaterialSpinner
import java.util.Calendar

/**
 * Implements UpdateHelper.OnUpdateCheckListener only to receive the share URL; it ignores every
 * other callback value.
 */
class SettingsFragment : Fragment() , UpdateHelper.OnUpdateCheckListener{

    /**
     * Assigned in onCreateView. sendProblem reads its current user, so it must not run before the
     * view is created.
     */
    internal lateinit var auth:FirebaseAuth
    /**
     * Points at the "save" file once onCreateView has assigned it. Every listener and onResume
     * read it directly, so they depend on that assignment having succeeded.
     */
    internal lateinit var sharedPreferences: SharedPreferences
    private val db = FirebaseFirestore.getInstance()
    internal lateinit var btnLoginServerGL:Button
    internal lateinit var textBtnServerGL:TextView
    /**
     * In-memory copy of the stored isLoginGD flag. Both login click handlers branch on it and
     * clear it on logout, and onResume reloads it from preferences.
     */
    private var isLoginGD:Boolean = false
    private lateinit var spinnerPlayer:MaterialSpinner
    private lateinit var spinnerDownload:MaterialSpinner
    /**
     * Share link, holding whichever value onStart or onUpdateCheckListener wrote last. The share
     * button compares it with the text "null".
     */
    internal var urlShareApp: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_settings, container, false)
        // Loads the custom font once here and applies it to every label, button, switch and
        // spinner below. The !! means the fragment must be attached when this runs.
        val face = Typeface.createFromAsset(context!!.assets , "fonts/font1.ttf")
        val btnDisclaimer = view.findViewById<Button>(R.id.btn_disclaimer)
        val switchEnableViews = view.findViewById<SwitchCompat>(R.id.switchEnableViews)
        val switchNotification = view.findViewById<SwitchCompat>(R.id.switchNotification)
        val switchNotificationLastAnime = view.findViewById<SwitchCompat>(R.id.switchNotificationLastAnime)
        val tvVersion = view.findViewById<TextView>(R.id.text_version)
        val btnPrivacyPolicy = view.findViewById<Button>(R.id.btn_privacy_policy)
        val tvOther = view.findViewById<TextView>(R.id.tv_other_settings)
        val tvNotification = view.findViewById<TextView>(R.id.tv_notification_settings)
        val tvWatchedDownload = view.findViewById<TextView>(R.id.tv_watched_download_settings)
        val tvDownloadChoose = view.findViewById<TextView>(R.id.tv_download_choose)
        val tvPlayerChoose = view.findViewById<TextView>(R.id.tv_player_choose)
        val btnRateApp = view.findViewById<Button>(R.id.btn_rate_app)
        val btnShareApp = view.findViewById<Button>(R.id.btn_share_app)
        val btnContactUs = view.findViewById<Button>(R.id.btn_contact_us)
        val cardServerGL = view.findViewById<CardView>(R.id.cardServerGL)
        btnLoginServerGL = view.findViewById(R.id.btnLoginServerGL)
        textBtnServerGL = view.findViewById(R.id.textBtnServerGL)
        val tvServerGL = view.findViewById<TextView>(R.id.tv_server_GL)
        spinnerPlayer = view.findViewById(R.id.spinner_player)
        spinnerDownload = view.findViewById(R.id.spinner_download)
         auth = FirebaseAuth.getInstance()
        tvServerGL.typeface = face
        btnLoginServerGL.typeface = face
        textBtnServerGL.typeface = face
        spinnerDownload.typeface = face
        spinnerPlayer.typeface = face
        tvPlayerChoose.typeface = face
        tvDownloadChoose.typeface = face
        btnDisclaimer.typeface = face
        btnPrivacyPolicy.typeface = face
        tvVersion.typeface = face
        tvOther.typeface = face
        switchEnableViews.typeface = face
        switchNotification.typeface = face
        switchNotificationLastAnime.typeface = face
        btnContactUs.typeface = face
        btnRateApp.typeface = face
        btnShareApp.typeface = face
        tvWatchedDownload.typeface = face
        tvNotification.typeface = face
        tvVersion.text = getAppVersion()

        // Any exception while reading preferences or filling the spinners is only logged. The
        // listeners below are still attached afterwards.
        try {
            // When a key was never written, the getBoolean defaults apply: switchEnableViews
            // starts on, and both notification switches start off.
            sharedPreferences = activity?.getSharedPreferences("save", Context.MODE_PRIVATE)!!
             switchEnableViews.isChecked = sharedPreferences.getBoolean("switchEnableViews",true)
             switchNotification.isChecked = sharedPreferences.getBoolean("switchNotification",false)
            switchNotificationLastAnime.isChecked = sharedPreferences.getBoolean("switchNotificationLastAnime",false)
            val switchMxPlayer = sharedPreferences.getBoolean("switchMXPlayer",false)
            val switchADM = sharedPreferences.getBoolean("switchADM",false)
            val switchDownload = sharedPreferences.getBoolean("switchDownload",false)
            val switchPlayer = sharedPreferences.getBoolean("switchPlayer",false)
            isLoginGD = sharedPreferences.getBoolean("isLoginGD",false)
            // The saved player choice is placed first, followed by the other two labels.
            // switchMXPlayer is tested before switchPlayer, so if both were true the first
            // ordering wins. When neither flag is set, the third label leads the list.
            if (switchMxPlayer){
                val listPlayer = ArrayList<String>()
                listPlayer.add("MX Player")
                listPlayer.add("مشغل التطبيق")
                listPlayer.add("لا يوجد")
                val playerAdapter = ArrayAdapter(activity!!,0,listPlayer)
                spinnerPlayer.setAdapter(playerAdapter)
            }else if(switchPlayer){
                val listPlayer = ArrayList<String>()
                listPlayer.add("مشغل التطبيق")
                listPlayer.add("MX Player")
                listPlayer.add("لا يوجد")
                val playerAdapter = ArrayAdapter(activity!!,0,listPlayer)
                spinnerPlayer.setAdapter(playerAdapter)
            }else{
                val listPlayer = ArrayList<String>()
                listPlayer.add("لا يوجد")
                listPlayer.add("مشغل التطبيق")
                listPlayer.add("MX Player")
                val playerAdapter = ArrayAdapter(activity!!,0,listPlayer)
                spinnerPlayer.setAdapter(playerAdapter)
            }
            // Same ordering rule for downloads: switchADM is tested before switchDownload, and the
            // third label leads when neither flag is set.
            if (switchADM){
                val listDownload = ArrayList<String>()
                listDownload.add("ADM")
                listDownload.add("انمي فاير")
                listDownload.add("لا يوجد")
                val downloadAdapter = ArrayAdapter(activity!!,0,listDownload)
                spinnerDownload.setAdapter(downloadAdapter)
            }else if(switchDownload){
                val listDownload = ArrayList<String>()
                listDownload.add("انمي فاير")
                listDownload.add("ADM")
                listDownload.add("لا يوجد")
                val downloadAdapter = ArrayAdapter(activity!!,0,listDownload)
                spinnerDownload.setAdapter(downloadAdapter)
            }else{
                val listDownload = ArrayList<String>()
                listDownload.add("لا يوجد")
                listDownload.add("انمي فاير")
                listDownload.add("ADM")
                val downloadAdapter = ArrayAdapter(activity!!,0,listDownload)
                spinnerDownload.setAdapter(downloadAdapter)
            }
            // The button text and the visibility of the hint under it reflect the stored login
            // flag. onResume repeats this same branch.
            if (isLoginGD){
                btnLoginServerGL.text = " تسجيل الخروج"
                textBtnServerGL.visibility =View.GONE
            }else{
                btnLoginServerGL.text = " تسجيل الدخول"
                textBtnServerGL.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            Log.d("settingsFragment" , e.message.toString())
        }


        // Tapping the card does exactly what the button below does: it logs out when isLoginGD is
        // set and otherwise opens WebViewActivity.
        cardServerGL.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (isLoginGD){
                    // Logout removes every WebView cookie, not only one site's, then flushes so
                    // the removal reaches storage. Only then are the flag and the button switched
                    // back to the sign-in state.
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("isLoginGD", false).apply()
                    editor.apply()
                    isLoginGD = false
                    btnLoginServerGL.text = " تسجيل الدخول"
                    textBtnServerGL.visibility = View.VISIBLE

                }else{
                    startActivity(Intent(activity , WebViewActivity::class.java))
                }

            }

        })
        btnLoginServerGL.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (isLoginGD){
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("isLoginGD", false).apply()
                    editor.apply()
                    isLoginGD = false
                    btnLoginServerGL.text = " تسجيل الدخول"
                    textBtnServerGL.visibility = View.VISIBLE
                }else{
                    startActivity(Intent(activity , WebViewActivity::class.java))
                }

            }

        })





        // Each label writes one pair of values for switchMXPlayer and switchPlayer: one true and
        // the other false, or both false for the third label. Matching is by exact string, so
        // these labels must stay identical to the ones in the lists built above.
        spinnerPlayer.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                if (item =="مشغل التطبيق"){
                    val editorMX = sharedPreferences.edit()
                    editorMX.putBoolean("switchMXPlayer", false).apply()
                    editorMX.apply()
                    val editorPlayer = sharedPreferences.edit()
                    editorPlayer.putBoolean("switchPlayer", true).apply()
                    editorPlayer.apply()
                }else if (item == "MX Player"){
                    val editorMX = sharedPreferences.edit()
                    editorMX.putBoolean("switchMXPlayer", true).apply()
                    editorMX.apply()
                    val editorPlayer = sharedPreferences.edit()
                    editorPlayer.putBoolean("switchPlayer", false).apply()
                    editorPlayer.apply()
                }else if (item == "لا يوجد"){
                    val editorMX = sharedPreferences.edit()
                    editorMX.putBoolean("switchMXPlayer", false).apply()
                    editorMX.apply()
                    val editorPlayer = sharedPreferences.edit()
                    editorPlayer.putBoolean("switchPlayer", false).apply()
                    editorPlayer.apply()
                }

            }
        })

        // Same mapping for switchADM and switchDownload. After any selection, at most one of that
        // pair is true.
        spinnerDownload.setOnItemSelectedListener(object : MaterialSpinner.OnItemSelectedListener<Any> {
            override fun onItemSelected(view: MaterialSpinner?, position: Int, id: Long, item: Any?) {
                if (item =="انمي فاير"){
                    val editorADM = sharedPreferences.edit()
                    editorADM.putBoolean("switchADM", false).apply()
                    editorADM.apply()
                    val editorDownload = sharedPreferences.edit()
                    editorDownload.putBoolean("switchDownload", true).apply()
                    editorDownload.apply()
                }else if (item == "ADM"){
                    val editorADM = sharedPreferences.edit()
                    editorADM.putBoolean("switchADM", true).apply()
                    editorADM.apply()
                    val editorDownload = sharedPreferences.edit()
                    editorDownload.putBoolean("switchDownload", false).apply()
                    editorDownload.apply()
                }else if (item == "لا يوجد"){
                    val editorADM = sharedPreferences.edit()
                    editorADM.putBoolean("switchADM", false).apply()
                    editorADM.apply()
                    val editorDownload = sharedPreferences.edit()
                    editorDownload.putBoolean("switchDownload", false).apply()
                    editorDownload.apply()
                }

            }
        })

        // Both notification switches use separate listener classes, each given this fragment and
        // its own switch.
        switchNotification.setOnClickListener(LastEpisodesNotificationClickListener(this, switchNotification))



        switchNotificationLastAnime.setOnClickListener(LastAnimeNotificationClickListener(this, switchNotificationLastAnime))

        // Tries the market: URI first. If startActivity throws, for example because no app handles
        // that scheme, the same details page is opened as a web address built from the package
        // name.
        btnRateApp.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity!!.packageName)
                        )
                    )
                } catch (e: Exception) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity!!.packageName)
                        )
                    )

                }            }

        })


        // The contact button's listener receives this fragment and the loaded font.
        btnContactUs.setOnClickListener(ContactUsClickListener(this, face))



        // Sends plain text through a chooser. When urlShareApp equals the literal text "null", the
        // message uses a store link built from this package name; otherwise the stored value is
        // appended as it is. Exceptions from building or launching the chooser are swallowed.
        btnShareApp.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val i = Intent()
                i.action = Intent.ACTION_SEND
                try {
                    if (urlShareApp == "null") {
                       val urlApp = "https://play.google.com/store/apps/details?id="+activity!!.packageName
                        i.putExtra(
                            Intent.EXTRA_TEXT,
                            "استمتع بمشاهدة الانميات الان على انمي فاير" + "\n" + urlApp
                        )
                        i.type = "text/plain"
                        startActivity(Intent.createChooser(i, "مشاركة التطبيق بـ"))
                    } else {
                        i.putExtra(
                            Intent.EXTRA_TEXT,
                            "استمتع بمشاهدة الانميات الان على انمي فاير" + "\n" + urlShareApp
                        )
                        i.type = "text/plain"
                        startActivity(Intent.createChooser(i, "مشاركة التطبيق بـ"))
                    }
                }catch (e:Exception){

                }

            }

        })






        // Listens for clicks rather than check changes, so only user taps write the flag. After
        // each tap, the stored value matches isChecked.
        switchEnableViews.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(switchEnableViews.isChecked){
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("switchEnableViews", true).apply()
                    editor.apply()
                    switchEnableViews.isChecked = true

                }else{
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("switchEnableViews", false).apply()
                    editor.apply()
                    switchEnableViews.isChecked = false
                }

            }

        })




        // The disclaimer text is not bundled; showDialogER fetches it each time.
        btnDisclaimer.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showDialogER()

            }

        })



        // Opens the privacy page in whichever app handles VIEW for that web address.
        btnPrivacyPolicy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/home")))
            }


        })


        return view
    }



    /**
     * Shows a transparent-background dialog at once with its progress bar running, then fills the
     * text asynchronously from Firestore.
     */
    private fun showDialogER() {
        val builder = AlertDialog.Builder(activity!!)
        val rootView = LayoutInflater.from(activity).inflate(R.layout.layout_e_r, null)
        val textERDialog = rootView.findViewById<TextView>(R.id.tv_e_r)
        val pbER = rootView.findViewById<ProgressBar>(R.id.progress_e_r)
        builder.setView(rootView)
        val face = Typeface.createFromAsset(activity!!.assets, "fonts/font1.ttf")
        textERDialog.typeface = face
        val dialogER = builder.create()
        dialogER.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogER.show()

        // Reads the "message" field of the ER/message document. On success, the progress bar is
        // hidden and the field is shown as text. On failure, only a toast appears and the dialog
        // stays open.
        db.collection("ER").document("message")
            .get()
            .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot?> {
                override fun onComplete(task: Task<DocumentSnapshot?>) {
                    if (task.isSuccessful) {
                        val document: DocumentSnapshot? = task.result
                        val message = document?.get("message")
                        pbER.visibility = View.GONE
                        textERDialog.text = message.toString()
                    } else {
                        Toast.makeText(
                            activity,
                            "خطأ في التحميل حاول مرة اخرى",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }
    /**
     * Builds the version label from the package's versionName, deleting every single ASCII letter
     * followed by a hyphen. For example, "1.5a-" becomes "1.5", which is shown under the fixed
     * heading line. If the lookup fails, the empty initial value is returned.
     */
    private fun getAppVersion(): String {
        var result = ""
        try {
            result = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0).versionName
            result = "نسخة التطبيق\n" + result.replace(Regex("[a-zA-Z]-"), "")
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Shows a login prompt whose button closes the dialog before starting LoginActivity. The
     * caller supplies the font to use.
     */
    internal fun showDialogLogin(face: Typeface){
        val builder = AlertDialog.Builder(activity!!)
        val rootView = LayoutInflater.from(activity).inflate(R.layout.login_alert_dialog , null)
        val textLoginDialog = rootView.findViewById<TextView>(R.id.text_login_dialog)
        val btnLoginDialog = rootView.findViewById<Button>(R.id.btn_login_dialog)
        textLoginDialog.text = "يرجى تسجيل الدخول"
        textLoginDialog.typeface = face
        btnLoginDialog.typeface = face
        builder.setView(rootView)
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        btnLoginDialog.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dialog.dismiss()
                val intent = Intent(activity , LoginActivity::class.java)
                startActivity(intent)

            }

        })



    }



    /**
     * Of all the update values, only the share link is kept; it overwrites whatever onStart read.
     */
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
    this.urlShareApp = urlShareApp
    }
    /**
     * Text of the last message that sendProblem stored successfully, used to skip sending the same
     * text twice.
     */
    internal var mMessage = ""




    /**
     * Requires a signed-in user, because currentUser is forced non-null. Example: sending "A"
     * writes a new auto-ID document in ContactUs and records "A". Sending "A" again shows the
     * success toast and dismisses without writing, while sending "B" writes again. A failed write
     * leaves mMessage unchanged and the dialog open so the user can retry.
     */
    internal fun sendProblem(message: String , email:String , dialog: AlertDialog , progressBar: ProgressBar){
        progressBar.visibility = View.VISIBLE
        val calendar = Calendar.getInstance()
        val currentTime = calendar.time
        val userId = auth.currentUser!!.uid
        val contactUsModel = ContactUs(message, email, userId ,currentTime)
        if (mMessage == message){
            progressBar.visibility = View.GONE
            Toast.makeText(
                activity,
                "تم الارسال بنجاح",
                Toast.LENGTH_SHORT
            ).show()
            dialog.dismiss()
        }
       else{
            db.collection("ContactUs")
                .document()
                .set(contactUsModel)
                .addOnCompleteListener(object : OnCompleteListener<Void?> {
                    override fun onComplete(task: Task<Void?>) {
                        if (task.isSuccessful){
                            mMessage = message
                            progressBar.visibility = View.GONE
                            Toast.makeText(
                                activity,
                                "تم الارسال بنجاح",
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog.dismiss()
                        }
                        else{
                            progressBar.visibility = View.GONE
                            Toast.makeText(
                                activity,
                                "خطأ في الارسال حاول مرة اخرى !",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        
                    }

                })
        }


    }

    /**
     * Refreshes the share link from remote config each time the fragment starts. This value is
     * replaced if onUpdateCheckListener fires later.
     */
    override fun onStart() {
        super.onStart()
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        urlShareApp =remoteConfig.getString(UpdateHelper.KEY_URL_SHARE_APP)
    }

    /**
     * Re-reads the login flag whenever the fragment returns to the foreground, so a value written
     * to the same preferences while another screen was on top shows up here. The sharedPreferences
     * field must already be assigned by onCreateView.
     */
    override fun onResume() {
        super.onResume()
        Log.d("settingsFragment" , "onResume")
        isLoginGD = sharedPreferences.getBoolean("isLoginGD",false)
        if (isLoginGD){
            btnLoginServerGL.text = " تسجيل الخروج"
            textBtnServerGL.visibility =View.GONE
        }else{
            btnLoginServerGL.text = " تسجيل الدخول"
            textBtnServerGL.visibility = View.VISIBLE
        }
    }


}
